/*
 * Drives in-editor completion through the launched editor, its registered actions and the status
 * bar widget. The tests run in order and share one editor, backend, caret and document, so each
 * test starts from whatever text, suggestion and flags the previous one left. type and pressTab
 * dispatch raw KeyEvents to the editor's content component on the UI thread, so the plugin's key
 * handling runs as it does for the keyboard. Suggestions are read as inline inlays across the
 * whole document, and their text comes from the listener.
 */
package com.zenrevan.plugin.corus.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.zenrevan.plugin.corus.TestIde;
import com.zenrevan.plugin.corus.configs.Configs;
import com.zenrevan.plugin.corus.configs.Globals;
import com.zenrevan.plugin.corus.utils.UIUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.backend.BackendServer;
import standin.ide.Launcher;

/** In-editor completion, its actions and the status bar widget, as plugin.xml registers them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditorCompletionTest {
    static final String BEFORE = "def add(a, b):\n    return ", AFTER = "\n\nprint(add(1, 2))\n";
    static BackendServer backend;
    static Launcher launcher;
    static EditorComponentImpl text;
    /**
     * Globals and the listener are the plugin's own singletons, so the assertions read the state
     * the plugin acts on.
     */
    final Globals globals = Globals.getInstance();
    final CorusEditorFactoryListener listener = CorusEditorFactoryListener.getInstance();

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        backend = TestIde.backend(3600);
        // The config is written before launch so the plugin finds the API key when it starts.
        TestIde.writeConfig("{\"api-key\": \"test-key\"}");
        launcher = TestIde.launch("calc.py", BEFORE + AFTER);
        text = launcher.editor.getContentComponent();
        // Puts the caret right after "return ": 15 characters for the first line plus 11 for "
        // return " gives offset 26.
        TestIde.onEdt(() -> launcher.editor.getCaretModel().moveToOffset(BEFORE.length()));
    }

    private static void type(String chars) throws Exception {
        TestIde.onEdt(() -> {
            // Only KEY_TYPED is sent, and AWT requires VK_UNDEFINED as the key code of typed
            // events.
            for (char c : chars.toCharArray()) text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        });
    }

    private static void pressTab() throws Exception {
        TestIde.onEdt(() -> {
            // Tab goes out as both a press and a typed event, so a Tab action bound to the key
            // press and the typed-character handler both see it; the fourth test relies on the
            // typed tab being inserted.
            text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
            text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\t'));
        });
    }

    private static List<Inlay> inlays() {
        // The range runs from 0 to the document length, so it covers every inline inlay.
        return launcher.editor.getInlayModel().getInlineElementsInRange(0, launcher.editor.getDocument().getTextLength());
    }

    private static String document() {
        return launcher.editor.getDocument().getText();
    }

    /** The icon of the action's menu entry, as the Code menu shows it when opened. */
    private static Icon menuIcon(String text) throws Exception {
        return TestIde.onEdt(() -> {
            JMenu menu = launcher.frame.getJMenuBar().getMenu(0);
            // Selecting and then deselecting the menu fires its selection events, as opening it
            // would, before the item icons are read.
            menu.setSelected(true);
            menu.setSelected(false);
            return Arrays.stream(menu.getMenuComponents()).map(JMenuItem.class::cast)
                    .filter(i -> i.getText().equals(text)).findFirst().orElseThrow().getIcon();
        });
    }

    private static boolean shows(JLabel label, String icon) {
        // The image description carries the icon's resource path, so the icon is matched by its
        // path suffix.
        return label.getIcon() instanceof ImageIcon image && image.getDescription().endsWith(icon);
    }

    @Test
    @Order(1)
    void typingBringsAGreySuggestionAfterTheDelayAndTabInsertsItWhole() throws Exception {
        // Taken before typing, so the check at 316 proves the suggestion did not appear before
        // Configs.TIMER_DELAY had passed.
        long typed = System.currentTimeMillis();
        type("a");
        TestIde.waitFor("the suggestion", () -> inlays().size() == 1);
        assertTrue(System.currentTimeMillis() - typed >= Configs.TIMER_DELAY);
        String suggestion = listener.getSuggestion();
        assertFalse(suggestion.isEmpty());
        Inlay inlay = inlays().get(0);
        // The inlay sits after the typed "a", at 26 + 1 = 27, and the document holds only that
        // "a"; the suggestion is drawn, not inserted.
        assertEquals(BEFORE.length() + 1, inlay.getOffset());
        assertEquals(BEFORE + "a" + AFTER, document());

        // drawn in grey: its first line at the caret, the others below
        BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The renderer paints into a 400x100 image, and any Color.GRAY pixel shows the suggestion
        // is drawn in grey.
        inlay.getRenderer().paint(inlay, g, new Rectangle(0, 0, inlay.getRenderer().calcWidthInPixels(inlay), 20), new TextAttributes());
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < 400; x++) for (int y = 0; y < 100; y++) colours.add(image.getRGB(x, y));
        assertTrue(colours.contains(Color.GRAY.getRGB()));

        pressTab();
        // Tab inserts the whole suggestion at the caret and moves the caret to 27 plus the
        // suggestion's length.
        assertEquals(BEFORE + "a" + suggestion + AFTER, document());
        assertEquals(BEFORE.length() + 1 + suggestion.length(), launcher.editor.getCaretModel().getOffset());
        assertTrue(inlays().isEmpty());
        assertEquals("", listener.getSuggestion());
    }

    @Test
    @Order(2)
    void completeNowAsksAtOnceAndTheToggleTurnsItOffAndOn() throws Exception {
        // perform returns true while auto completion is on; at 357, with it off, the same action
        // returns false.
        assertTrue(TestIde.onEdt(() -> launcher.perform(launcher.actions.get("Corus.CompletionNow"))));
        TestIde.waitFor("the suggestion", () -> inlays().size() == 1);
        // A suggestion asked for at once is anchored at the caret.
        assertEquals(launcher.editor.getCaretModel().getOffset(), inlays().get(0).getOffset());

        String toggle = "Corus: Auto Code Completion";
        // The toggle's menu icon is InspectionsOK when on and null when off, and its "checked"
        // property follows the same pattern (null/TRUE).
        assertSame(AllIcons.General.InspectionsOK, menuIcon(toggle));
        TestIde.onEdt(() -> launcher.perform(launcher.actions.get("Corus.AutoCodeCompletion")));
        assertFalse(globals.autoCodeCompletion);
        assertNull(menuIcon(toggle));
        assertNull(launcher.actions.get("Corus.AutoCodeCompletion").getTemplatePresentation().getClientProperty("checked"));

        // off: no request, neither after typing nor at once
        String before = document();
        int caret = launcher.editor.getCaretModel().getOffset();
        type("b");
        // With completion off, typing still inserts the character at the caret.
        assertEquals(before.substring(0, caret) + "b" + before.substring(caret), document());
        assertFalse(TestIde.onEdt(() -> launcher.perform(launcher.actions.get("Corus.CompletionNow"))));
        // Waits past the typing delay plus 500 ms, so a delayed request would have had time to
        // show an inlay.
        Thread.sleep(Configs.TIMER_DELAY + 500);
        assertTrue(inlays().isEmpty());
        assertFalse(globals.isProcessing);

        TestIde.onEdt(() -> launcher.perform(launcher.actions.get("Corus.AutoCodeCompletion")));
        assertTrue(globals.autoCodeCompletion);
        assertSame(AllIcons.General.InspectionsOK, menuIcon(toggle));
        assertEquals(Boolean.TRUE, launcher.actions.get("Corus.AutoCodeCompletion").getTemplatePresentation().getClientProperty("checked"));
    }

    @Test
    @Order(3)
    void widgetShowsOnOffSpinsWhileARequestRunsAndAClickToggles() throws Exception {
        JLabel label = launcher.statusBar.getWidgetLabel(Configs.WIDGET_ID);
        // Waits for any request from the previous test to finish, so the label shows the on icon
        // and not a spinner frame.
        TestIde.waitFor("the on icon", () -> !globals.isProcessing && shows(label, "/icons/corus-auto-on.png"));
        // The flag flips right after the click, but the icon is only awaited afterwards.
        TestIde.click(label);
        assertFalse(globals.autoCodeCompletion);
        TestIde.waitFor("the off icon", () -> shows(label, "/icons/corus-auto-off.png"));
        TestIde.click(label);
        assertTrue(globals.autoCodeCompletion);
        TestIde.waitFor("the on icon", () -> shows(label, "/icons/corus-auto-on.png"));

        // a backend whose every worker waits for the rest of a request holds the completion back
        List<Socket> stalls = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Socket socket = new Socket("127.0.0.1", backend.port());
            OutputStream out = socket.getOutputStream();
            // Each socket sends only a request line with no blank line ending the headers, so the
            // server side keeps waiting on it.
            out.write("GET /api/corus/backend/chat/topic HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            stalls.add(socket);
        }
        // Gives the backend time to take the stalled connections before the completion request
        // arrives.
        Thread.sleep(300);
        // Removing the old suggestion means the later wait for one inlay can only be met by the
        // new reply.
        TestIde.onEdt(() -> listener.deleteSuggestion(null));
        TestIde.onEdt(() -> launcher.perform(launcher.actions.get("Corus.CompletionNow")));
        Set<Icon> frames = new HashSet<>();
        // Two distinct frames show that the timer advances the spinner, not merely that the first
        // frame appeared.
        TestIde.waitFor("two spinner frames", () -> {
            if (Arrays.asList(UIUtils.spinnerIcon).contains(label.getIcon())) frames.add(label.getIcon());
            return frames.size() >= 2;
        });
        // Closing the stalled connections frees the backend, so the held completion request
        // finishes.
        for (Socket socket : stalls) socket.close();
        TestIde.waitFor("the suggestion", () -> inlays().size() == 1);
        // When the request ends, the spinner stops and the label returns to the on icon.
        TestIde.waitFor("the on icon", () -> shows(label, "/icons/corus-auto-on.png"));
    }

    @Test
    @Order(4)
    void tabWithoutASuggestionTypesATabAndTypingDropsTheSuggestion() throws Exception {
        // With no suggestion pending, Tab falls through to plain text input and inserts a tab
        // character.
        TestIde.onEdt(() -> listener.deleteSuggestion(null));
        String before = document();
        int caret = launcher.editor.getCaretModel().getOffset();
        pressTab();
        assertEquals(before.substring(0, caret) + "\t" + before.substring(caret), document());

        TestIde.onEdt(() -> launcher.perform(launcher.actions.get("Corus.CompletionNow")));
        TestIde.waitFor("the suggestion", () -> inlays().size() == 1);
        // Typing drops a pending suggestion: the inlay goes and getSuggestion returns an empty
        // string.
        type("c");
        assertTrue(inlays().isEmpty());
        assertEquals("", listener.getSuggestion());
    }
}
