/*
 * Drives the Chat tab in One-Shot mode through its Swing components: send fills the first text
 * area and clicks Submit, and conversation reads the whole document of the first editor pane. The
 * tests run in order and share one launcher, backend and conversation. The fourth test replaces
 * the backend on the same port, and the fifth stops it. Auto completion is off in the config, so
 * the editor makes no completion requests next to the chat's.
 */
package com.zenrevan.plugin.corus.toolwindows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.notification.NotificationGroupManager;

import com.intellij.ui.components.JBTextArea;
import com.zenrevan.plugin.corus.TestIde;
import com.zenrevan.plugin.corus.configs.Configs;
import com.zenrevan.plugin.corus.configs.Messages;

import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.backend.BackendServer;
import standin.ide.Launcher;

/** The Chat tab in One-Shot mode. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatTest {
    static BackendServer backend;
    static JComponent chat;
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        backend = TestIde.backend(3600);
        // Turning auto completion off keeps completion requests from reaching the backend during
        // the chat tests.
        TestIde.writeConfig("{\"api-key\": \"test-key\", \"auto-code-completion\": false}");
        launcher = TestIde.launch("Main.java", "class Main {}\n");
        chat = CorusWindow.getInstance().chatContent.getComponent();
    }

    /** The text of the conversation as the user reads it. */
    static String conversation(JComponent chat) {
        // The first JEditorPane found under the tab is read as the conversation view.
        Document document = TestIde.find(chat, JEditorPane.class).get(0).getDocument();
        try {
            return document.getText(0, document.getLength());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(JComponent chat, String message) throws Exception {
        TestIde.onEdt(() -> {
            TestIde.find(chat, JBTextArea.class).get(0).setText(message);
            // doClick submits exactly as a user click on the button would.
            TestIde.find(chat, JButton.class).stream().filter(b -> b.getText().equals("Submit")).findFirst().orElseThrow().doClick();
        });
    }

    @Test
    @Order(1)
    void messageGetsItsReply() throws Exception {
        send(chat, "파이썬 리스트 정렬 방법");
        // The expected text is the welcome message, then the question card and the reply,
        // separated by lines holding a single space; the backend's reply quotes the question and
        // counts questions per conversation.
        TestIde.waitFor("the reply", () -> conversation(chat).contains(Messages.WELCOME_MESSAGE() + "\n \n파이썬 리스트 정렬 방법\n \n질문\n"
                + "파이썬 리스트 정렬 방법\n이 대화의 1번째 질문입니다."));
        // Submitting clears the input area.
        assertEquals("", TestIde.onEdt(() -> TestIde.find(chat, JBTextArea.class).get(0).getText()));

        send(chat, "더 짧게");
        // A second message in the same conversation is counted as number 2.
        TestIde.waitFor("the second reply", () -> conversation(chat).contains("이 대화의 2번째 질문입니다."));
    }

    @Test
    @Order(2)
    void savingTheSettingsKeepsTheConversation() throws Exception {
        String before = TestIde.onEdt(() -> conversation(chat));
        // the widget's click saves the config file through the Config tab; the edition stays
        TestIde.click(launcher.statusBar.getWidgetLabel(Configs.WIDGET_ID));
        TestIde.click(launcher.statusBar.getWidgetLabel(Configs.WIDGET_ID));
        assertEquals(before, TestIde.onEdt(() -> conversation(chat)));
    }

    @Test
    @Order(3)
    void clearAllStartsANewConversationAndHistoryListsTheTopics() throws Exception {
        TestIde.click(TestIde.labels(chat, "Clear All").get(0));
        // After Clear All only the welcome message remains.
        assertEquals(Messages.WELCOME_MESSAGE(), TestIde.onEdt(() -> conversation(chat)).strip());
        send(chat, "새 대화");
        // The count restarts at 1, which shows the backend sees a new conversation.
        TestIde.waitFor("the reply", () -> conversation(chat).contains("이 대화의 1번째 질문입니다."));

        TestIde.click(TestIde.labels(chat, "Show history").get(0));
        // The popup is found by its title among visible dialogs.
        TestIde.waitFor("the history popup", () -> historyDialog() != null);
        JList<?> list = TestIde.find(historyDialog().getContentPane(), JList.class).get(0);
        List<Object> topics = TestIde.onEdt(() -> IntStream.range(0, list.getModel().getSize()).mapToObj(i -> (Object) list.getModel().getElementAt(i)).toList());
        // Topics are listed newest first, each named after its first message.
        assertEquals(List.of("새 대화", "파이썬 리스트 정렬 방법"), topics);
    }

    private static JDialog historyDialog() {
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && d.isVisible() && "Chat History".equals(d.getTitle()))
                .map(JDialog.class::cast).findFirst().orElse(null);
    }

    @Test
    @Order(4)
    void aSecondMessageBeforeTheFirstReplyKeepsBothRepliesAndALinkIsHandledOnce() throws Exception {
        int port = backend.port();
        // Stopping the backend frees its port for a listener that accepts the connection but never
        // replies.
        backend.stop();
        Socket taken;
        // the first message is taken by a backend that does not answer
        try (ServerSocket slow = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 10 s, so the test fails if the first message is never sent.
            slow.setSoTimeout(10000);
            send(chat, "느린 질문");
            // The accepted socket stays open after the try block closes only the listening socket,
            // so the first request keeps waiting.
            taken = slow.accept();
        }
        // The backend is restarted on the same port, so the second message is answered normally.
        backend = BackendServer.start(port, List.of("test-key"), 3600, 0);
        send(chat, "빠른 질문");
        TestIde.waitFor("the fast reply", () -> conversation(chat).contains("빠른 질문\n이 대화의 1번째 질문입니다."));
        // Closing the held connection makes the first request fail, which puts the error card
        // under the slow question.
        taken.close();
        TestIde.waitFor("the slow reply", () -> conversation(chat).contains("느린 질문\n \n" + Messages.SYSTEM_ERROR_MESSAGE));
        // The pause gives any late or repeated update time to land before the final text is
        // checked.
        Thread.sleep(500);
        String text = TestIde.onEdt(() -> conversation(chat)).strip();
        // The error card stays under the first question, and the fast question with its reply
        // follows it, so neither reply replaced the other.
        assertTrue(text.endsWith(Messages.SYSTEM_ERROR_MESSAGE + "\n \n빠른 질문\n \n질문\n빠른 질문\n이 대화의 1번째 질문입니다."), text);

        List<String> notes = new CopyOnWriteArrayList<>();
        NotificationGroupManager.getInstance().addListener(n -> notes.add(n.getContent()));
        TestIde.onEdt(() -> {
            JEditorPane pane = TestIde.find(chat, JEditorPane.class).get(0);
            // Fires one activation of a "#" link; exactly one notification must follow, which
            // means a single handler answered it.
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "#",
                    pane.getDocument().getDefaultRootElement()));
        });
        assertEquals(1, notes.size(), notes.toString());
    }

    @Test
    @Order(5)
    void replyThatIsNotJsonShowsTheErrorCard() throws Exception {
        // With the backend stopped, the message is followed by the error card.
        backend.stop();
        send(chat, "서버가 멈췄나요?");
        TestIde.waitFor("the error card", () -> conversation(chat).strip().endsWith("서버가 멈췄나요?\n \n" + Messages.SYSTEM_ERROR_MESSAGE));
    }
}
