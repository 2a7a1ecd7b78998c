/*
 * Starts a test IDE once, with an empty API key and a backend whose tokens live one second, then
 * drives HttpUtils as the plugin does. Keys go in through the Config tab's text field. Replies are
 * checked by their code and message, and by the notifications that TestIde.notes records. The
 * tests share the static backend and the state held in Globals, that is the host address, the
 * access token and the key typed. So each test types its own key first, and each test that points
 * Globals at another server restores the host in a finally block.
 */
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;

/** Sign-in, and the replies that are no result, through HttpUtils against the stand-in. */
class HttpUtilsTest {
    /**
     * The code stops in the middle of a return statement, which leaves the backend something to
     * complete.
     */
    static final String CODE = "int add(int a, int b) {\n    return ";
    static BackendServer backend;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        // The first argument is the token lifetime in seconds; the one-second value is what lets
        // the retry check further down wait for a token to expire.
        backend = TestIde.backend(1, 0);
        TestIde.writeConfig(backend, "", "");
        TestIde.launch("Calc.java", "class Calc {}\n");
    }

    /** Types the key into the Config tab, as the user does. */
    static void typeKey(String key) throws Exception {
        TestIde.onEdt(() -> {
            // The key field is taken to be the first JBTextField found in the Config panel, and
            // its text is set on the event thread.
            TestIde.find(AICodingWindow.getInstance().configWindow.mainPanelBuilder.getPanel(), JBTextField.class).get(0).setText(key);
            return null;
        });
    }

    static AICodingResponse complete(String beforeCode) throws Exception {
        // The Prompt carries the file name and the code before the caret; every other field is
        // empty. get() waits with no timeout.
        return HttpUtils.postCodeCompletionsAsync(new Prompt("Calc.java", "", beforeCode, "", "")).get();
    }

    @Test
    void signInWithTheKeyOfTheConfigTab() throws Exception {
        typeKey("");
        AICodingResponse empty = complete(CODE);
        // With no key, the request ends at once with code -1 and the missing-key message.
        assertEquals(-1, empty.getCode());
        assertEquals("`API Key`가 입력되지 않았습니다.\nCODEV > Config 탭에서 `API Key`를 확인하시기 바랍니다.", empty.getMessage());
        // The authentication-error text must also be among the notifications recorded so far.
        assertTrue(TestIde.notes.contains("인증 오류가 발생했습니다.\n등록된 `API Key`를 확인하시기 바랍니다."));

        typeKey("wrong-key");
        AICodingResponse wrong = complete(CODE);
        assertEquals(-1, wrong.getCode());
        assertEquals("인증 오류가 발생했습니다.\n등록된 `API Key`를 확인하시기 바랍니다.", wrong.getMessage());

        typeKey("test-key");
        assertEquals(1, complete(CODE).getCode());
        // A successful sign-in stores the access token in Globals, so it can be compared after the
        // retry.
        String token = Globals.getInstance().getAccessToken();
        assertTrue(!token.isEmpty());

        // the token lives 1 s: the backend refuses it, and a new one is fetched and the request retried
        Thread.sleep(1500);
        // After 1.5 s the one-second token has expired. The reply is still code 1 with one result,
        // and the stored token has changed, which shows that a fresh token was fetched and the
        // request resent.
        AICodingResponse retried = complete(CODE);
        assertEquals(1, retried.getCode());
        assertEquals(1, retried.getData().size());
        assertNotEquals(token, Globals.getInstance().getAccessToken());
    }

    @Test
    void repliesThatAreNoResult() throws Exception {
        typeKey("test-key");
        // The second argument of 1 makes this backend answer one completion and refuse the next
        // one with -10303.
        BackendServer quota = TestIde.backend(3600, 1);
        // The server is bound to loopback on port 0, so it takes any free port. It answers every
        // path with a 502 and an HTML body.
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
            // The HTML body, which is not JSON, comes back whole as the message, with code -1.
            AICodingResponse html = complete(CODE);
            assertEquals(-1, html.getCode());
            assertEquals("<html>502 Bad Gateway</html>", html.getMessage());
        } finally {
            Globals.getInstance().setHostAddr(TestIde.host(backend.port()));
            quota.stop();
            notJson.stop(0);
        }
    }

    /** A backend that issues tokens, refuses every one with -1002, and fails in other ways. */
    @Test
    void refusalsAndBrokenErrorRepliesEndTheRequest() throws Exception {
        typeKey("test-key");
        // The handler runs on the server's threads while the test thread reads the list, hence a
        // concurrent list.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        refusing.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Health checks are left out, so the list holds only the calls under test, in order.
            if (!path.endsWith("health/live")) requests.add(path);
            // Tokens are "t" followed by the count of recorded requests. A completion, then a
            // sign-in, gives a list of size 2 and the token t2. explanation answers a message with
            // no code, save-plugin-error answers HTML, and every other path answers a -1002
            // refusal.
            String body = path.endsWith("auth_device") ? "{\"data\": {\"access_token\": \"t%d\"}}".formatted(requests.size())
                    : path.endsWith("explanation") ? "{\"message\": \"no code\"}"
                    : path.endsWith("save-plugin-error") ? "<html>500</html>" : "{\"code\": -1002, \"message\": \"refused\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only the sign-in path gets status 200; every other reply is a 500.
            exchange.sendResponseHeaders(path.endsWith("auth_device") ? 200 : 500, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        refusing.start();
        try {
            Globals.getInstance().setHostAddr(TestIde.host(refusing.getAddress().getPort()));
            // a cached token refused: one fresh token, one retry, then the refusal is the reply
            Globals.getInstance().setAccessToken("cached");
            AICodingResponse refused = HttpUtils.postCodeCompletionsAsync(new Prompt("Calc.java", "", CODE, "", "")).get(10, TimeUnit.SECONDS);
            assertEquals(-1002, refused.getCode());
            // Exactly one new token and one retry are made; the second -1002 ends the request
            // instead of starting another sign-in.
            assertEquals(List.of("/api/backend/code/v1/completions", "/api/backend/auth/v1/auth_device", "/api/backend/code/v1/completions"), requests);
            requests.clear();
            Globals.getInstance().setAccessToken("cached");
            // getTopicAsync yields the raw reply text, which still holds the -1002, after the same
            // three calls.
            assertTrue(HttpUtils.getTopicAsync().get(10, TimeUnit.SECONDS).contains("-1002"));
            assertEquals(3, requests.size(), requests.toString());

            // a 500 without a code is the reply as it is
            assertEquals("no code", HttpUtils.postExplanationAsync(new Prompt("Calc.java", CODE, "", "", "")).get(10, TimeUnit.SECONDS).getMessage());

            // a failed error log is not logged again
            requests.clear();
            // Nothing is awaited here, so the 1 s sleep gives the call time to finish. Even though
            // its reply is an HTML 500, only one save-plugin-error request is sent.
            HttpUtils.postErrorLoggingAsync("error");
            Thread.sleep(1000);
            assertEquals(List.of("/api/backend/debug/v1/save-plugin-error"), requests);
        } finally {
            Globals.getInstance().setHostAddr(TestIde.host(backend.port()));
            // The token is cleared so that later tests sign in from scratch.
            Globals.getInstance().setAccessToken("");
            refusing.stop(0);
        }
    }
}
