package com.zenrevan.plugin.aicoding.actions;

import static com.zenrevan.plugin.aicoding.TestIde.onEdt;
import static com.zenrevan.plugin.aicoding.TestIde.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.toolwindows.AICodingWindow;
import com.zenrevan.plugin.aicoding.utils.UIUtils;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;
import standin.ide.Launcher;

/** In-editor completion and the status bar widget, as plugin.xml registers them. */
class EditorCompletionTest {
    static final String CODE = "public class Calc {\n    int add(int a, int b) {\n    }\n}\n";
    static BackendServer backend;
    static Launcher launcher;
    static EditorImpl editor;
    static JLabel widget;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        backend = TestIde.backend(3600, 0);
        // The extra text is appended inside the main profile, next to host and apikey.
        TestIde.writeConfig(backend, "test-key", ", \"autoCodeDelayTime\": 1");
        launcher = TestIde.launch("Calc.java", CODE);
        editor = launcher.editor;
        widget = launcher.statusBar.getWidgetLabel(Configs.WIDGET_ID);
    }

    /** Types the text at the caret, as the keyboard does. */
    static void type(String text) throws Exception {
        // Enter is sent as a key press and other characters as typed events, so each one reaches
        // the editor as real keyboard input. Every character is a document change that restarts
        // the completion timer, so only the last one leads to a request.
        onEdt(() -> {
            for (char c : text.toCharArray()) {
                if (c == '\n') key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, c);
                else key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
            }
            return null;
        });
    }

    static void key(int id, int code, char c) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(editor.getContentComponent(),
                new KeyEvent(editor.getContentComponent(), id, System.currentTimeMillis(), 0, code, c));
    }

    /**
     * Every inline inlay in the document; the listener adds at most one.
     */
    static List<Inlay> inlays() {
        return editor.getInlayModel().getInlineElementsInRange(0, editor.getDocument().getTextLength());
    }

    /**
     * The icon's description holds its resource path; the greedy regex keeps only the file name,
     * for example "…/system-auto-on.png" becomes "system-auto-on.png".
     */
    static String icon() {
        return ((ImageIcon) widget.getIcon()).getDescription().replaceAll(".*/", "");
    }

    /** Puts the file back, with the caret at the end of the method's first line. */
    static int reset() throws Exception {
        // The first match is the opening brace of add's body, at index 46, so the caret goes to
        // 47, just before that line's newline.
        int caret = CODE.indexOf("{\n    }") + 1;
        onEdt(() -> {
            // setText is itself a document change, so it drops any suggestion left from an earlier
            // test.
            editor.getDocument().setText(CODE);
            editor.getCaretModel().moveToOffset(caret);
            return null;
        });
        return caret;
    }

    @Test
    void suggestionAfterTheDelayDroppedOnTypingAcceptedByTab() throws Exception {
        int eol = reset();
        type("\n        return");
        // 47 + 15 characters typed gives 62, where the suggestion must sit.
        int caret = eol + "\n        return".length();
        waitFor("the grey suggestion", () -> inlays().size() == 1);
        assertEquals(caret, inlays().get(0).getOffset());
        assertFalse(AICodingEditorFactoryListener.getInstance().getSuggestion().isEmpty());

        // Typing drops the suggestion at once in the document listener, so these asserts need no
        // wait.
        type(" ");
        assertTrue(inlays().isEmpty());
        assertEquals("", AICodingEditorFactoryListener.getInstance().getSuggestion());

        waitFor("the next suggestion", () -> inlays().size() == 1);
        String suggestion = AICodingEditorFactoryListener.getInstance().getSuggestion();
        onEdt(() -> {
            // Tab reaches TabAction while a suggestion shows. The typed tab that follows must
            // leave no tab in the document, as the next assert checks.
            key(KeyEvent.KEY_PRESSED, KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED);
            key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\t');
            return null;
        });
        // The typed space sits between return and the accepted suggestion.
        assertEquals(CODE.substring(0, eol) + "\n        return " + suggestion + CODE.substring(eol), editor.getDocument().getText());
        // The caret ends right after the suggestion: 62 + 1 + its length.
        assertEquals(caret + 1 + suggestion.length(), editor.getCaretModel().getOffset());
        assertTrue(inlays().isEmpty());
    }

    @Test
    void noRequestWhileOffOrBusyAndTheWidgetSpins() throws Exception {
        reset();
        // The hanging backend keeps the request open, so the processing flag stays on long enough
        // to test the busy path.
        try (TestIde.Hang hang = new TestIde.Hang()) {
            // each click saves the config, which sets the host of the file again
            TestIde.click(widget);
            Globals.getInstance().setHostAddr(hang.host());
            type("\n        return");
            // With auto completion off, the timer fires but sends nothing, even after the delay
            // plus a margin.
            Thread.sleep(Globals.getInstance().getAutoCodeTimeDelay() + 500);
            assertTrue(completions(hang).isEmpty());

            TestIde.click(widget);
            Globals.getInstance().setHostAddr(hang.host());
            type(" a");
            waitFor("the request", () -> completions(hang).size() == 1);
            waitFor("the spinner", () -> Arrays.asList(UIUtils.spinnerIcon).contains(widget.getIcon()));
            // The timer fires again, but getCompletions returns early while processing is on, so
            // the count stays at one.
            type(" +");
            Thread.sleep(Globals.getInstance().getAutoCodeTimeDelay() + 500);
            assertEquals(1, completions(hang).size());
        } finally {
            Globals.getInstance().setHostAddr(TestIde.host(backend.port()));
        }
        // the request ended in an error: no suggestion, the spinner stops
        waitFor("the spinner to stop", () -> !Globals.getInstance().isProcessing && icon().equals("system-auto-on.png"));
        // The error reply must leave no inlay behind.
        assertTrue(inlays().isEmpty());
    }

    /**
     * Only completion POSTs count; any other request sent to the hanging server is ignored.
     */
    static List<String> completions(TestIde.Hang hang) {
        return hang.requests.stream().filter(r -> r.startsWith("POST /api/backend/code/v1/completions ")).toList();
    }

    @Test
    void widgetClickTogglesAndAStoppedBackendShows() throws Exception {
        // The test waits for the on icon and on tooltip; the second click restores this state for
        // the other tests.
        waitFor("the widget on", () -> icon().equals("system-auto-on.png"));
        assertEquals("코드 자동 추천 허용 상태입니다.", widget.getToolTipText());
        TestIde.click(widget);
        waitFor("the widget off", () -> icon().equals("system-auto-off.png"));
        assertEquals("코드 자동 추천 거절 상태입니다.", widget.getToolTipText());
        assertFalse(Globals.getInstance().autoCodeCompletion);
        // The toggle must also reach the config panel's checkbox and the config file on disk.
        assertFalse(AICodingWindow.getInstance().configWindow.autoCodeCompletionCheckBox.isSelected());
        assertFalse(new ObjectMapper().readTree(new File(Configs.CUSTOM_CONFIG_FILE)).get("main").get("autoCodeCompletion").asBoolean());
        TestIde.click(widget);
        waitFor("the widget on", () -> icon().equals("system-auto-on.png"));

        // the health check, every 10 s, sees the backend go and come back
        backend.stop();
        // Fifteen seconds of waiting covers one ten-second health check.
        waitFor("the backend unreachable", () -> icon().equals("system-off.png") && "서버와의 연결이 끊겼습니다.".equals(widget.getToolTipText()));
        // Restarting on the same port keeps the host written in the config valid.
        backend = BackendServer.start(backend.port(), List.of("test-key"), 3600, 0);
        waitFor("the backend back", () -> icon().equals("system-auto-on.png"));
    }
}
