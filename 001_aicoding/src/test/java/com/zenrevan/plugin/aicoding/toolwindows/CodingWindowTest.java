/*
 * Exercises the Coding tab and the test generation editor action of a launched plug-in. Each test
 * puts text and a selection into the editor and clicks labels on the card panel. It then checks
 * the cards built from the backend's answers and what Accept, Copy and Export do to the document,
 * the clipboard and the disk. Picking an item in the conversion or translation box sends a
 * request, and shows waits until a card title is present and Globals reports idle. Cards are found
 * by their title label: card climbs two parents from it and code reads the editor inside. The
 * backend, launcher, document and Globals are shared across tests, so each test starts with reset.
 */
package com.zenrevan.plugin.aicoding.toolwindows;

import static com.zenrevan.plugin.aicoding.TestIde.click;
import static com.zenrevan.plugin.aicoding.TestIde.find;
import static com.zenrevan.plugin.aicoding.TestIde.label;
import static com.zenrevan.plugin.aicoding.TestIde.labels;
import static com.zenrevan.plugin.aicoding.TestIde.onEdt;
import static com.zenrevan.plugin.aicoding.TestIde.shown;
import static com.zenrevan.plugin.aicoding.TestIde.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.sun.net.httpserver.HttpServer;
import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.configs.Messages;
import com.zenrevan.plugin.aicoding.configs.Types;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;
import standin.ide.Launcher;

/** The Coding tab and the editor action against the backend stand-in. */
class CodingWindowTest {
    static final String CODE = "public class Calc {\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n";
    static final String METHOD = "    int add(int a, int b) {\n        return a + b;\n    }\n";
    /**
     * Accept and Copy are HTML link labels, matched by their full text.
     */
    static final String ACCEPT = "<html><a href=''>[Accept]</a></html>";
    static final String COPY = "<html><a href=''>[Copy]</a></html>";
    static BackendServer backend;
    static Launcher launcher;
    static CodingWindow coding;
    static Document document;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        backend = TestIde.backend(3600, 0);
        TestIde.writeConfig(backend, "test-key", ", \"autoCodeCompletion\": false");
        launcher = TestIde.launch("Calc.java", CODE);
        coding = AICodingWindow.getInstance().codingWindow;
        document = launcher.editor.getDocument();
    }

    /** Puts the file back and selects from start to end (the caret at end). */
    static void reset(String text, int start, int end) throws Exception {
        onEdt(() -> {
            // The text is rewritten only when an earlier step changed it. The selection is set
            // every time, and equal start and end leave only a caret.
            if (!document.getText().equals(text)) document.setText(text);
            launcher.editor.getSelectionModel().setSelection(start, end);
            return null;
        });
    }

    /** A card of that title is shown, and no request runs. */
    static boolean shows(String title) {
        // Checking isIdle as well makes a wait end only after the request that fills the card has
        // finished.
        return Globals.getInstance().isIdle && find(coding.cardPanel, JLabel.class).stream().anyMatch(l -> title.equals(l.getText()));
    }

    static JPanel card(String title) {
        // Relies on the title label sitting two levels below the card; a change in the card layout
        // breaks this cast.
        return (JPanel) label(coding.cardPanel, title).getParent().getParent();
    }

    static String code(JPanel card) {
        // The first editor component in a card holds its suggested or converted code.
        return find(card, EditorComponentImpl.class).get(0).getText();
    }

    static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    static JPanel convert(Types.CONVERSION_CMD command, String title) throws Exception {
        onEdt(() -> {
            // Picking a command sends the request; no button click is needed.
            coding.conversionCmd.setSelectedItem(command);
            return null;
        });
        waitFor(title, () -> shows(title));
        return card(title);
    }

    @Test
    void completionCardsAcceptCopyAndReport() throws Exception {
        // The caret sits just before return with nothing selected, so the completion goes in
        // there.
        int caret = CODE.indexOf("return");
        reset(CODE, caret, caret);
        click(label(coding.cardPanel, "Completion"));
        // The backend gives three suggestions, each shown as a card whose title contains
        // (Suggestion_.
        waitFor("three suggestions", () -> labels(coding.cardPanel, "(Suggestion_").size() == 3);
        assertTrue(shown(coding.cardPanel).contains("제안된 코드는 동작에 대해 사용자 검증이 필요하며"));

        JPanel card = card("[Completion]  (Suggestion_2)");
        String suggestion = code(card);
        click(label(card, ACCEPT));
        // Accept inserts the suggestion at the caret and then selects the inserted text.
        assertEquals(CODE.substring(0, caret) + suggestion + CODE.substring(caret), document.getText());
        assertEquals(suggestion, launcher.editor.getSelectionModel().getSelectedText());
        click(label(card, COPY));
        // Copy puts the trimmed suggestion on the clipboard and shows a notice.
        assertEquals(suggestion.trim(), clipboard());
        assertTrue(TestIde.notes.contains("클립보드에 복사되었습니다."));
        // Accepting also reports the chosen suggestion to the backend. It is read back from
        // /code/v1/user/response, and the test waits because the report may arrive later.
        waitFor("the accepted answer at the backend", () -> {
            try {
                return new ObjectMapper().readTree(TestIde.get(backend, "/code/v1/user/response")).findValuesAsText("response").contains(suggestion);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // Home releases the editors of the cards and deletes the file made for them
        List<Editor> cardEditors = Arrays.stream(EditorFactory.getInstance().getAllEditors())
                .filter(e -> SwingUtilities.isDescendingFrom(e.getComponent(), coding.cardPanel)).toList();
        // There is one editor per suggestion card.
        assertEquals(3, cardEditors.size());
        Path cardFile = TestIde.home.resolve(".config/Calc.java");
        // The card editors are backed by a copy of the file under .config in the test home.
        assertTrue(Files.exists(cardFile));
        click(CodingHomeTest.tip(coding.cardPanel, "Home"));
        waitFor("the editors released and the file deleted", () -> !Files.exists(cardFile)
                && Arrays.stream(EditorFactory.getInstance().getAllEditors()).noneMatch(cardEditors::contains));
    }

    @Test
    void conversionOfTheSelection() throws Exception {
        int start = CODE.indexOf(METHOD);
        // Selects the whole add method, with the caret at its end.
        reset(CODE, start, start + METHOD.length());
        click(label(coding.cardPanel, "Conversion"));
        waitFor("the selected code and the command box", () -> shows("[Selected Codes]")
                && find(coding.cardPanel, coding.conversionCmd.getClass()).contains(coding.conversionCmd));
        // The Selected Codes card shows exactly the selected text.
        assertEquals(METHOD, code(card("[Selected Codes]")));

        // Comment: Accept inserts it above the selection
        JPanel comment = convert(Types.CONVERSION_CMD.Comment, "[Comment]");
        String commentText = code(comment);
        assertEquals("    // Java 코드 3줄", commentText);
        click(label(comment, ACCEPT));
        // The comment goes on its own line right at the selection start, which is a line start
        // because METHOD begins with its indentation.
        String commented = CODE.substring(0, start) + commentText + "\n" + CODE.substring(start);
        assertEquals(commented, document.getText());

        // Refactor: Accept replaces the selection
        JPanel refactor = convert(Types.CONVERSION_CMD.Refactor, "[Refactor]");
        // The selection moves to the method's new place, shifted down by the comment line, before
        // Accept replaces the selected range with the refactored code.
        int at = commented.indexOf(METHOD);
        reset(commented, at, at + METHOD.length());
        click(label(refactor, ACCEPT));
        assertEquals(commented.substring(0, at) + code(refactor) + commented.substring(at + METHOD.length()), document.getText());

        // Explanation: a markdown card; Copy and Export give its text
        JPanel explanation = convert(Types.CONVERSION_CMD.Explanation, "[Explanation]");
        assertTrue(shown(explanation).contains("줄 수: 3"), shown(explanation));
        click(label(explanation, COPY));
        // This clipboard text is the markdown that Export must write.
        String markdown = clipboard();
        Path out = TestIde.home.resolve("explanation.md");
        // Clicked later, so this thread stays free to find and drive the save dialog the click
        // opens.
        TestIde.clickLater(label(explanation, "<html><a href=''>[Export]</a></html>"));
        waitFor("the save dialog", () -> chooser() != null);
        onEdt(() -> {
            // Setting the file and approving it act as the user's Save.
            chooser().setSelectedFile(out.toFile());
            chooser().approveSelection();
            return null;
        });
        waitFor("the file saved", () -> TestIde.notes.contains("File saved successfully."));
        // The file holds the markdown followed by one line separator.
        assertEquals(markdown + System.lineSeparator(), Files.readString(out));

        // Translation: the language box, then the code in that language
        onEdt(() -> {
            // Translation needs a target language from the second box before its card appears.
            coding.conversionCmd.setSelectedItem(Types.CONVERSION_CMD.Translation);
            return null;
        });
        onEdt(() -> {
            coding.translationCmd.setSelectedItem(Types.TRANSLATION_CMD.Python);
            return null;
        });
        waitFor("the translation", () -> shows("[Translation]"));
        // The result starts with the source and target languages, followed by the selection as
        // Python comments.
        assertTrue(code(card("[Translation]")).startsWith("Java → Python\n#     int add(int a, int b) {\n"), code(card("[Translation]")));
    }

    /**
     * Returns the file chooser inside any showing window, or null while the dialog is not up yet.
     */
    static JFileChooser chooser() {
        for (Window window : Window.getWindows()) {
            List<JFileChooser> found = window.isShowing() ? find(window, JFileChooser.class) : List.of();
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    @Test
    void testCodeGenerationActionShowsTheTestOnCoding() throws Exception {
        int start = CODE.indexOf(METHOD);
        reset(CODE, start, start + METHOD.length());
        AICodingWindow window = AICodingWindow.getInstance();
        onEdt(() -> {
            // Chat is activated first, so the switch to Coding checked below must come from the
            // action.
            window.activateContent(window.chatContent);
            // perform must return true for the action to count as having run.
            assertTrue(launcher.perform(launcher.actions.get("CODEV.TestCodeGeneration")));
            return null;
        });
        assertSame(window.codingContent, onEdt(() -> window.toolWindow.getContentManager().getSelectedContent()));
        waitFor("the test card", () -> shows("[TestCodeGen]"));
        assertTrue(code(card("[TestCodeGen]")).contains("void addTest()"), code(card("[TestCodeGen]")));
    }

    @Test
    void withoutASelectionTheCardAsksForOne() throws Exception {
        // Puts the caret at offset 5 with nothing selected.
        reset(CODE, 5, 5);
        click(label(coding.cardPanel, "Conversion"));
        waitFor("the card", () -> shown(coding.cardPanel).contains("[Selected Codes]\n코드 영역을 선택해 주십시오."));
        // the editor action asks the same, and sends nothing
        onEdt(() -> {
            // Clearing first removes the card made by the click above, so the second wait proves
            // that the action made it again.
            coding.clearAllCards();
            return launcher.perform(launcher.actions.get("CODEV.TestCodeGeneration"));
        });
        waitFor("the card", () -> shown(coding.cardPanel).contains("[Selected Codes]\n코드 영역을 선택해 주십시오."));
        // Nothing was sent, so the plug-in is still idle.
        assertTrue(Globals.getInstance().isIdle);
    }

    @Test
    void aReplyTheCardsCannotReadShowsTheErrorCardAndLogsIt() throws Exception {
        List<String> paths = new CopyOnWriteArrayList<>();
        // A temporary server on a free loopback port answers every path with 200 and a JSON body
        // that has only a code, and it records each path it is asked for.
        HttpServer noData = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        noData.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] bytes = "{\"code\": 1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        noData.start();
        try {
            Globals.getInstance().setHostAddr(TestIde.host(noData.getAddress().getPort()));
            Globals.getInstance().setAccessToken("cached");
            reset(CODE, CODE.indexOf("return"), CODE.indexOf("return"));
            click(label(coding.cardPanel, "Completion"));
            // The cards cannot use that body, so the system error message is shown once the
            // request is over.
            waitFor("the error card", () -> Globals.getInstance().isIdle && shown(coding.cardPanel).contains(Messages.SYSTEM_ERROR_MESSAGE()));
            // The failure is also posted to the plug-in error path on the same host, as the
            // recorded paths show.
            waitFor("the error log", () -> paths.contains("/api/backend/debug/v1/save-plugin-error"));
        } finally {
            // The host and token are restored and the server stopped in finally, so later tests
            // use the shared backend again.
            Globals.getInstance().setHostAddr(TestIde.host(backend.port()));
            Globals.getInstance().setAccessToken("");
            noData.stop(0);
        }
    }
}
