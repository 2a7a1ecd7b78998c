package com.zenrevan.plugin.aicoding.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ui.components.JBTextField;
import com.sun.net.httpserver.HttpServer;
import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.request.Prompt;
import com.zenrevan.plugin.aicoding.response.AICodingResponse;
import com.zenrevan.plugin.aicoding.toolwindows.AICodingWindow;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;

/** A12 sign-in, and the replies that are no result, through HttpUtils against the stand-in. */
class HttpUtilsTest {
    static final String CODE = "int add(int a, int b) {\n    return ";
    static BackendServer backend;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        backend = TestIde.backend(1, 0);
        TestIde.writeConfig(backend, "", "");
        TestIde.launch("Calc.java", "class Calc {}\n");
    }

    /** Types the key into the Config tab, as the user does. */
    static void typeKey(String key) throws Exception {
        TestIde.onEdt(() -> {
            TestIde.find(AICodingWindow.getInstance().configWindow.mainPanelBuilder.getPanel(), JBTextField.class).get(0).setText(key);
            return null;
        });
    }

    static AICodingResponse complete(String beforeCode) throws Exception {
        return HttpUtils.postCodeCompletionsAsync(new Prompt("Calc.java", "", beforeCode, "", "")).get();
    }

    @Test
    void signInWithTheKeyOfTheConfigTab() throws Exception {
        typeKey("");
        AICodingResponse empty = complete(CODE);
        assertEquals(-1, empty.getCode());
        assertEquals("`API Key`가 입력되지 않았습니다.\nCODEV > Config 탭에서 `API Key`를 확인하시기 바랍니다.", empty.getMessage());
        assertTrue(TestIde.notes.contains("인증 오류가 발생했습니다.\n등록된 `API Key`를 확인하시기 바랍니다."));

        typeKey("wrong-key");
        AICodingResponse wrong = complete(CODE);
        assertEquals(-1, wrong.getCode());
        assertEquals("인증 오류가 발생했습니다.\n등록된 `API Key`를 확인하시기 바랍니다.", wrong.getMessage());

        typeKey("test-key");
        assertEquals(1, complete(CODE).getCode());
        String token = Globals.getInstance().getAccessToken();
        assertTrue(!token.isEmpty());

        // the token lives 1 s: the backend refuses it, and a new one is fetched and the request retried
        Thread.sleep(1500);
        AICodingResponse retried = complete(CODE);
        assertEquals(1, retried.getCode());
        assertEquals(1, retried.getData().size());
        assertNotEquals(token, Globals.getInstance().getAccessToken());
    }

    @Test
    void repliesThatAreNoResult() throws Exception {
        typeKey("test-key");
        BackendServer quota = TestIde.backend(3600, 1);
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        notJson.createContext("/", exchange -> {
            byte[] body = "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notJson.start();
        try {
            // -10101: nothing to complete
            AICodingResponse none = complete(" ");
            assertEquals(-10101, none.getCode(), none.getMessage());
            assertEquals("죄송합니다. 현재 추천할 만한 코드가 없습니다.", none.getMessage());

            // -10303: the quota of the key is used up; its message is shown to the user
            Globals.getInstance().setHostAddr(TestIde.host(quota.port()));
            assertEquals(1, complete(CODE).getCode());
            AICodingResponse over = complete(CODE);
            assertEquals(-10303, over.getCode());
            assertTrue(TestIde.notes.contains(over.getMessage()), over.getMessage());

            // a reply that is not JSON comes back as the message, code -1
            Globals.getInstance().setHostAddr(TestIde.host(notJson.getAddress().getPort()));
            AICodingResponse html = complete(CODE);
            assertEquals(-1, html.getCode());
            assertEquals("<html>502 Bad Gateway</html>", html.getMessage());
        } finally {
            Globals.getInstance().setHostAddr(TestIde.host(backend.port()));
            quota.stop();
            notJson.stop(0);
        }
    }
}
