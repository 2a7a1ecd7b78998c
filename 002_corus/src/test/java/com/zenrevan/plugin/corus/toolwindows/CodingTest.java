/*
 * Drives Coding > Completion: the expected suggestions are fetched directly through HttpUtils,
 * then the tab's Completion label is clicked and its suggestion cards are compared with them. Each
 * card is an editor component with a "(Suggestion_" label and an Accept label. Accepting inserts
 * the text at the caret, selects it, and reports the choice to the backend's user-response
 * endpoint. The second test runs in order after the first, reusing its cards, and checks that a
 * reply with no suggestions replaces them with a single message card and releases their editors
 * and file.
 */
package com.zenrevan.plugin.corus.toolwindows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.intellij.ui.components.JBTextArea;
import com.zenrevan.plugin.corus.TestIde;
import com.zenrevan.plugin.corus.configs.Configs;
import com.zenrevan.plugin.corus.request.Prompt;
import com.zenrevan.plugin.corus.response.DataItem;
import com.zenrevan.plugin.corus.utils.HttpUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ide.Launcher;

/** Coding > Completion. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CodingTest {
    static final String BEFORE = "def add(a, b):\n    return ", AFTER = "\n\nprint(add(1, 2))\n";
    static Launcher launcher;
    static JComponent coding;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        TestIde.backend(3600);
        TestIde.writeConfig("{\"api-key\": \"test-key\", \"auto-code-completion\": false}");
        launcher = TestIde.launch("calc.py", BEFORE + AFTER);
        coding = CorusWindow.getInstance().codingContent.getComponent();
    }

    private static List<String> cards() {
        return TestIde.find(coding, EditorComponentImpl.class).stream().map(EditorComponentImpl::getText).toList();
    }

    private static void clickCompletion() throws Exception {
        TestIde.click(TestIde.find(coding, JLabel.class).stream().filter(l -> "Completion".equals(l.getText())).findFirst().orElseThrow());
    }

    @Test
    @Order(1)
    void completionGivesACardPerSuggestionAndAcceptInsertsSelectsAndReports() throws Exception {
        // Sends the same file name, before and after text that the tab sends for a caret after
        // "return "; the test relies on the backend answering both requests with the same list.
        List<String> expected = HttpUtils.postCompletionsAsync(new Prompt("calc.py", "", BEFORE, AFTER)).get(10, TimeUnit.SECONDS)
                .getData().stream().map(DataItem::getText).toList();
        // At least two suggestions are needed, because the test accepts the second card.
        assertTrue(expected.size() > 1, expected.toString());

        TestIde.onEdt(() -> launcher.editor.getCaretModel().moveToOffset(BEFORE.length()));
        clickCompletion();
        TestIde.waitFor("the suggestion cards", () -> cards().size() == expected.size());
        assertEquals(expected, TestIde.onEdt(CodingTest::cards));
        assertEquals(expected.size(), TestIde.labels(coding, "(Suggestion_").size());
        List<JLabel> accepts = TestIde.labels(coding, "Accept");
        assertEquals(expected.size(), accepts.size());

        // Accepting index 1 proves the chosen card's text is used, not always the first.
        String chosen = expected.get(1);
        TestIde.click(accepts.get(1));
        // The chosen text is inserted at offset 26, left selected, and the caret ends at 26 plus
        // its length.
        assertEquals(BEFORE + chosen + AFTER, launcher.editor.getDocument().getText());
        assertEquals(chosen, TestIde.onEdt(() -> launcher.editor.getSelectionModel().getSelectedText()));
        assertEquals(BEFORE.length() + chosen.length(), launcher.editor.getCaretModel().getOffset());

        ObjectMapper mapper = new ObjectMapper();
        // The endpoint returns "[]" until a report arrives; the first report's body must carry the
        // accepted text and a non-empty code_req_id.
        TestIde.waitFor("the user response", () -> !HttpUtils.sendGetRequest(Configs.USER_RESPONSE_URL).equals("[]"));
        JsonNode reported = mapper.readTree(HttpUtils.sendGetRequest(Configs.USER_RESPONSE_URL)).get(0).get("body");
        assertEquals(chosen, reported.get("response").asText());
        assertFalse(reported.get("code_req_id").asText().isEmpty());
    }

    @Test
    @Order(2)
    void errorReplyShowsItsMessageCard() throws Exception {
        // The editors whose component sits inside the Coding tab are the suggestion cards from the
        // first test.
        List<Editor> cardEditors = Arrays.stream(EditorFactory.getInstance().getAllEditors())
                .filter(e -> SwingUtilities.isDescendingFrom(e.getComponent(), coding)).toList();
        // The cards' file sits under ~/.config, named after the source file.
        Path cardFile = TestIde.home.resolve(".config/calc.py");
        assertTrue(cardEditors.size() > 1 && Files.exists(cardFile));
        // Document changes need a write command, and an empty document makes the backend reply
        // without suggestions.
        TestIde.onEdt(() -> WriteCommandAction.runWriteCommandAction(launcher.project, () -> launcher.editor.getDocument().setText("")));
        clickCompletion();
        // A single JBTextArea under the tab is the message card shown in place of suggestion
        // cards.
        TestIde.waitFor("the message card", () -> TestIde.find(coding, JBTextArea.class).size() == 1);
        // the cards of the suggestions are gone with their editors and the file made for them
        assertTrue(Arrays.stream(EditorFactory.getInstance().getAllEditors()).noneMatch(cardEditors::contains));
        assertFalse(Files.exists(cardFile));
        assertEquals("추천할 코드가 없습니다.", TestIde.onEdt(() -> TestIde.find(coding, JBTextArea.class).get(0).getText()));
        // The message card keeps the [Completion] header label but offers no Accept label.
        assertEquals(1, TestIde.labels(coding, "[Completion]").size());
        assertEquals(0, TestIde.labels(coding, "Accept").size());
    }
}
