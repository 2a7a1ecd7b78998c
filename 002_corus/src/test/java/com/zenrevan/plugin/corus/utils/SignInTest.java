package com.zenrevan.plugin.corus.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.intellij.notification.NotificationGroupManager;
import com.zenrevan.plugin.corus.TestIde;
import com.zenrevan.plugin.corus.configs.Globals;
import com.zenrevan.plugin.corus.configs.Messages;
import com.zenrevan.plugin.corus.notifications.Notifier;
import com.zenrevan.plugin.corus.request.Prompt;
import com.zenrevan.plugin.corus.response.AICodingResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C7: sign-in through HttpUtils against the backend stand-in, whose tokens live 1 s. */
class SignInTest {
    static final List<String> notices = new CopyOnWriteArrayList<>();
    final Globals globals = Globals.getInstance();

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        TestIde.backend(1);
        // as plugin.xml registers it in the IDE
        NotificationGroupManager.getInstance().registerNotificationGroup(Notifier.GROUP_ID);
        NotificationGroupManager.getInstance().addListener(n -> notices.add(n.getContent()));
    }

    private AICodingResponse complete(String key) throws Exception {
        globals.setApiKey(key);
        // a reply within the time proves there is no hang and no endless retry
        return HttpUtils.postCompletionsAsync(new Prompt("calc.py", "", "def add(a, b):\n    return ", "")).get(10, TimeUnit.SECONDS);
    }

    @Test
    void rightKeyGetsATokenAndAnExpiredOneIsRenewed() throws Exception {
        AICodingResponse response = complete("test-key");
        assertEquals(1, response.getCode());
        assertFalse(response.getData().get(0).getText().isBlank());
        String token = globals.getAccessToken();
        assertFalse(token.isEmpty());

        Thread.sleep(1500);
        response = complete("test-key");
        assertEquals(1, response.getCode());
        assertFalse(response.getData().get(0).getText().isBlank());
        assertNotEquals(token, globals.getAccessToken());
    }

    @Test
    void emptyOrWrongKeyEndsInTheKeyMessage() throws Exception {
        for (String key : List.of("", "wrong-key")) {
            globals.setAccessToken("");
            notices.clear();
            AICodingResponse response = complete(key);
            assertEquals(-1, response.getCode());
            assertEquals(Messages.API_KEY_WRONG_MESSAGE, response.getMessage());
            assertEquals(List.of(Messages.API_KEY_WRONG_MESSAGE), notices, key);
            assertEquals("", globals.getAccessToken());
        }
    }
}
