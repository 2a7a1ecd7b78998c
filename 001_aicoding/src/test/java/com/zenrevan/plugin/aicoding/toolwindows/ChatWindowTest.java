/*
 * Drives the Chat tab of a launched plug-in through its Swing components, as a user would, against
 * a local backend server, and checks replies by reading the text shown in the conversation pane.
 * Each test writes and loads the config file first so the chat type and the code upload option are
 * known. It then sends messages with the Submit button and waits until the expected end of the
 * reply appears. Component access goes through onEdt so it runs on the Swing event thread, while
 * waitFor polls until the asynchronous reply has arrived. The backend and the chat panel are set
 * up once and shared by all tests.
 */
package com.zenrevan.plugin.aicoding.toolwindows;

import static com.zenrevan.plugin.aicoding.TestIde.find;
import static com.zenrevan.plugin.aicoding.TestIde.onEdt;
import static com.zenrevan.plugin.aicoding.TestIde.shown;
import static com.zenrevan.plugin.aicoding.TestIde.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.utils.ConfigUtils;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;

/** The Chat tab against the backend stand-in. */
class ChatWindowTest {
    /**
     * This is the open file's text; the stream test expects exactly this text, stripped, to be
     * copied from the code block of the reply.
     */
    static final String CODE = "class Calc {\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n";
    static BackendServer backend;
    static ChatWindow chat;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        backend = TestIde.backend(3600, 0);
        TestIde.writeConfig(backend, "test-key", "");
        TestIde.launch("Calc.java", CODE);
        // The window is fetched through getInstance, so this is the chat panel of the launched
        // IDE.
        chat = AICodingWindow.getInstance().chatWindow;
    }

    /** Each test starts a new conversation. */
    @BeforeEach
    void newConversation() throws Exception {
        onEdt(() -> {
            chat.clearAllCards();
            return null;
        });
    }

    /** Writes the config file and loads it, as the plug-in does. */
    static void config(String more) throws Exception {
        TestIde.writeConfig(backend, "test-key", more);
        // Writing the file alone changes nothing; the plug-in picks it up only when
        // loadCustomConfig runs, which also updates Globals.
        ConfigUtils.loadCustomConfig();
    }

    /** Sends the message as the user does and waits for the end of its reply. */
    static String send(String message, String replyText) throws Exception {
        submit(message);
        // replyText should be the end of the expected reply, so the wait lasts until the whole
        // reply, streamed or not, is shown.
        waitFor("the reply", () -> shown(chat.convPanel).contains(replyText));
        // The pane is read again on the event thread after the wait, so the returned text is taken
        // there.
        return onEdt(() -> shown(chat.convPanel));
    }

    static void submit(String message) throws Exception {
        onEdt(() -> {
            chat.inputTextArea.setText(message);
            // The button is found by its text, so a renamed Submit button makes orElseThrow fail
            // with NoSuchElementException.
            find(chat.mainPanel, JButton.class).stream().filter(b -> b.getText().equals("Submit")).findFirst().orElseThrow().doClick();
            return null;
        });
    }

    @Test
    void messagesGetTheirReplyInStreamAndOneShot() throws Exception {
        config(", \"chatType\": \"Stream\", \"chatCodeUpload\": true");
        // The cards are cleared after loading, so the convId read next belongs to the conversation
        // that both messages go to.
        onEdt(() -> {
            chat.clearAllCards();
            return null;
        });
        String convId = chat.convId;
        String stream = send("이 코드는 무엇인가요?", "return a + b;\n    }\n}");
        assertTrue(stream.contains("[stream]질문"), stream);
        assertTrue(stream.contains("이 코드는 무엇인가요?\n이 대화의 1번째 질문입니다."), stream);
        // the open file went with the message
        assertTrue(stream.contains("파일: Calc.java"), stream);
        // the copy link under the code block copies its code
        onEdt(() -> {
            // Takes the first anchor of the HTML document, the copy link under the code block. It
            // then fires an ACTIVATED event with that href as the description, the way a click
            // arrives.
            HTMLDocument.Iterator link = ((HTMLDocument) chat.convPanel.getDocument()).getIterator(HTML.Tag.A);
            String href = (String) link.getAttributes().getAttribute(HTML.Attribute.HREF);
            chat.convPanel.fireHyperlinkUpdate(new HyperlinkEvent(chat.convPanel, HyperlinkEvent.EventType.ACTIVATED, null, href));
            return null;
        });
        // The clipboard holds the file's code without its trailing newline, which shows the link
        // copies the block's code and not the whole reply.
        assertEquals(CODE.strip(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // the chat type of the file, loaded again; the conversation goes on
        config(", \"chatType\": \"One-Shot\"");
        // The backend numbers this as the second question, which shows that the same conversation
        // goes on after the reload.
        String oneShot = send("한글 질문: 안녕하세요?", "한글 질문: 안녕하세요?\n이 대화의 2번째 질문입니다.");
        assertTrue(oneShot.strip().endsWith("이 대화의 2번째 질문입니다."), oneShot);

        // Clear All starts another conversation: the id changes and only the greeting is left.
        TestIde.click(TestIde.label(chat.mainPanel, "Clear All"));
        assertNotEquals(convId, chat.convId);
        assertEquals("안녕하세요. CODEV 챗봇입니다. 무엇을 도와드릴까요?", shown(chat.convPanel).strip());
    }

    @Test
    void showHistoryListsTheTopicsOfThisUser() throws Exception {
        config("");
        send("대화 이력에 남을 첫 질문", "대화 이력에 남을 첫 질문\n이 대화의 1번째 질문입니다.");
        TestIde.click(TestIde.label(chat.mainPanel, "Show history"));
        // Polls because the dialog's list may fill only after the click has returned.
        waitFor("the topics", () -> topics().contains("대화 이력에 남을 첫 질문"));
    }

    static List<String> topics() {
        List<String> topics = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            // Only a showing dialog titled Chat History counts, so hidden dialogs left from
            // earlier clicks are skipped.
            if (window instanceof JDialog dialog && dialog.isShowing() && dialog.getTitle().equals("Chat History")) {
                // Reads the first JList found in the dialog.
                JList<?> list = find(dialog, JList.class).get(0);
                for (int i = 0; i < list.getModel().getSize(); i++) topics.add(String.valueOf(list.getModel().getElementAt(i)));
            }
        }
        return topics;
    }

    @Test
    void aSecondMessageBeforeTheFirstReplyKeepsBothReplies() throws Exception {
        config("");
        send("첫 질문", "첫 질문\n이 대화의 1번째 질문입니다.");
        // The slow question is sent to the Hang server's host. The host is switched back before
        // the fast one, so both requests are open at the same time.
        try (TestIde.Hang hang = new TestIde.Hang()) {
            Globals.getInstance().setHostAddr(hang.host());
            submit("느린 질문");
            // Waiting until the Hang server has the request makes sure it went out before the host
            // changes back.
            waitFor("the slow request", () -> hang.requests.size() == 1);
            Globals.getInstance().setHostAddr(TestIde.host(backend.port()));
            send("빠른 질문", "빠른 질문\n이 대화의 2번째 질문입니다.");
        }
        // the slow one fails into its own card, and no dots are left
        waitFor("the slow reply", () -> shown(chat.convPanel).contains("죄송합니다. 문제가 발생했습니다."));
        // A short pause after the error appears lets any late update of the pane land before the
        // order is checked.
        Thread.sleep(500);
        String shown = onEdt(() -> shown(chat.convPanel));
        // The error text comes before the fast question, so the slow reply stayed in its own card
        // and did not write into the newer one.
        assertTrue(shown.indexOf("죄송합니다. 문제가 발생했습니다.") < shown.indexOf("빠른 질문"), shown);
        assertTrue(shown.strip().endsWith("이 대화의 2번째 질문입니다."), shown);
    }
}
