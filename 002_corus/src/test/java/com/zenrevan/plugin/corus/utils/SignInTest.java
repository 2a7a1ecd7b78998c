package com.zenrevan.plugin.corus.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.notification.NotificationGroupManager;
import com.sun.net.httpserver.HttpServer;
import com.zenrevan.plugin.corus.TestIde;
import com.zenrevan.plugin.corus.configs.Globals;
import com.zenrevan.plugin.corus.configs.Messages;
import com.zenrevan.plugin.corus.notifications.Notifier;
import com.zenrevan.plugin.corus.request.Prompt;
import com.zenrevan.plugin.corus.response.AICodingResponse;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;

/** Sign-in through HttpUtils against the backend stand-in, whose tokens live 1 s. */
class SignInTest {
    /**
     * Filled by the listener registered in start() and cleared per key in the wrong-key test; a
     * CopyOnWriteArrayList allows adding from any thread.
     */
    static final List<String> notices = new CopyOnWriteArrayList<>();
    static BackendServer backend;
    final Globals globals = Globals.getInstance();

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        backend = TestIde.backend(1);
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

        // 1.5 s outlives the 1 s token, so the next call has to fetch a new token, which the last
        // assertion checks by comparing it with the first.
        Thread.sleep(1500);
        response = complete("test-key");
        assertEquals(1, response.getCode());
        assertFalse(response.getData().get(0).getText().isBlank());
        assertNotEquals(token, globals.getAccessToken());
    }

    @Test
    void emptyOrWrongKeyEndsInTheKeyMessage() throws Exception {
        for (String key : List.of("", "wrong-key")) {
            // Clearing the token forces a sign-in with the loop's key instead of reusing a token
            // left by another test.
            globals.setAccessToken("");
            notices.clear();
            AICodingResponse response = complete(key);
            assertEquals(-1, response.getCode());
            assertEquals(Messages.API_KEY_WRONG_MESSAGE, response.getMessage());
            // Exactly one notice per key, the key message, and the key itself as the assertion
            // message tells which pass failed.
            assertEquals(List.of(Messages.API_KEY_WRONG_MESSAGE), notices, key);
            assertEquals("", globals.getAccessToken());
        }
    }

    /** A backend in place of the stand-in that issues tokens, then refuses each, then answers 500s without a code. */
    @Test
    void refusalsAndRepliesWithoutACodeEndTheRequest() throws Exception {
        int port = backend.port();
        backend.stop();
        List<String> requests = new CopyOnWriteArrayList<>();
        AtomicBoolean refuse = new AtomicBoolean(true);
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        refusing.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean auth = path.contains("authDevice");
            // Any path containing authDevice gets 200 and the token "fresh"; every other path gets
            // 500 with code -1002 while refuse is true, otherwise a body with only a message.
            byte[] body = (auth ? "{\"data\": {\"access_token\": \"fresh\"}}" : refuse.get() ? "{\"code\": -1002}" : "{\"message\": \"no code\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(auth ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            // a cached token refused: one fresh token, one retry, then the refusal is the reply
            globals.setAccessToken("cached");
            assertEquals(-1002, complete("test-key").getCode());
            // Three requests: the completion with the cached token, one authDevice sign-in, and
            // one retry with "fresh"; the second refusal is not retried again.
            assertEquals(3, requests.size(), requests.toString());
            globals.setAccessToken("cached");
            assertTrue(HttpUtils.getTopicAsync().get(10, TimeUnit.SECONDS).contains("-1002"));
            // getTopicAsync takes the same path, adding three more requests for six in all, and
            // its string result carries the refusal code.
            assertEquals(6, requests.size(), requests.toString());

            // a 500 without a code is the reply as it is
            refuse.set(false);
            // With refuse false, the 500 has no code, so no new sign-in happens and its message
            // comes back unchanged.
            assertEquals("no code", complete("test-key").getMessage());
            assertTrue(HttpUtils.getTopicAsync().get(10, TimeUnit.SECONDS).contains("no code"));
        } finally {
            refusing.stop(0);
            backend = BackendServer.start(port, List.of("test-key"), 1, 0);
        }
    }
}
