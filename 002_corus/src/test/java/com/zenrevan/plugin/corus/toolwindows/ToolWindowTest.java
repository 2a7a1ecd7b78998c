package com.zenrevan.plugin.corus.toolwindows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.content.Content;
import com.zenrevan.plugin.corus.TestIde;
import com.zenrevan.plugin.corus.configs.Globals;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ide.Launcher;

/** The Corus tool window and its Config tab, started from a config file without auto-code-completion. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolWindowTest {
    static Launcher launcher;
    final Globals globals = Globals.getInstance();

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        TestIde.backend(3600);
        // The file leaves out auto-code-completion, so test 2 can check that the default fills
        // that gap; api-key is present but empty.
        TestIde.writeConfig("{\"api-key\": \"\", \"default-tab\": \"Chat\", \"chat-type\": \"Stream\", \"special-edition\": true}");
        launcher = TestIde.launch("Main.java", "class Main {}\n");
    }

    /**
     * Finds a tab by display name among the contents of the "Corus" tool window; orElseThrow fails
     * the test with NoSuchElementException when no tab has that name.
     */
    private static JComponent tab(Launcher launcher, String name) {
        ToolWindow toolWindow = launcher.toolWindows.get("Corus");
        return Arrays.stream(toolWindow.getContentManager().getContents())
                .filter(c -> c.getDisplayName().equals(name)).findFirst().orElseThrow().getComponent();
    }

    private static JBTextField apiKeyField(Launcher launcher) {
        // Takes the first JBTextField that TestIde.find returns in the Config tab as the API key
        // field, so another text field found before it would be picked instead.
        return TestIde.find(tab(launcher, "Config"), JBTextField.class).get(0);
    }

    private static JBCheckBox autoCheckBox(Launcher launcher) {
        // Matches the check box by its label text, so a change to that label in the Config tab
        // breaks this lookup.
        return TestIde.find(tab(launcher, "Config"), JBCheckBox.class).stream()
                .filter(c -> c.getText().equals("코드자동추천 허용")).findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void opensWithItsThreeTabsOnTheDefaultTab() throws Exception {
        ToolWindow toolWindow = launcher.toolWindows.get("Corus");
        List<String> tabs = Arrays.stream(toolWindow.getContentManager().getContents()).map(Content::getDisplayName).toList();
        assertEquals(List.of("Coding", "Chat", "Config"), tabs);
        assertTrue(toolWindow.isVisible());
        // The selection is read on the EDT; default-tab "Chat" must make CorusWindow's own
        // chatContent selected, and assertSame requires that very Content object, not an equal
        // one.
        assertSame(CorusWindow.getInstance().chatContent, TestIde.onEdt(() -> toolWindow.getContentManager().getSelectedContent()));
    }

    @Test
    @Order(2)
    void configFileIsMergedOverTheDefaults() throws Exception {
        assertEquals("", globals.apiKey);
        assertEquals("Stream", globals.getChatMode());
        assertTrue(globals.specialEdition);
        // missing from the file: the default
        assertTrue(globals.autoCodeCompletion);
        // The check box is read on the EDT and must show the same default as Globals.
        assertTrue(TestIde.onEdt(() -> autoCheckBox(launcher).isSelected()));
    }

    @Test
    @Order(3)
    void configTabSavesAtOnceAppliesAndLoadsAgain() throws Exception {
        // Only the text is set: the file is read right after with no save call, so the Config tab
        // must write on each change.
        TestIde.onEdt(() -> apiKeyField(launcher).setText("test-key"));
        JsonNode saved = new ObjectMapper().readTree(TestIde.readConfig());
        assertEquals("test-key", saved.get("api-key").asText());
        assertEquals("test-key", globals.apiKey);

        // doClick flips the check box from its default true to false, which both the file and
        // Globals must then show.
        TestIde.onEdt(() -> autoCheckBox(launcher).doClick());
        saved = new ObjectMapper().readTree(TestIde.readConfig());
        assertFalse(saved.get("auto-code-completion").asBoolean());
        assertFalse(globals.autoCodeCompletion);
        // the settings shown only outside PROD_MODE keep their values from the file
        assertEquals("Chat", saved.get("default-tab").asText());
        assertEquals("Stream", saved.get("chat-type").asText());
        assertTrue(saved.get("special-edition").asBoolean());

        // the next start loads the file again
        globals.apiKey = "";
        globals.autoCodeCompletion = true;
        // Both Globals fields were reset just before, so the values checked after this second
        // launch can only come from reading the file again.
        Launcher next = TestIde.launch("Main.java", "class Main {}\n");
        assertEquals("test-key", TestIde.onEdt(() -> apiKeyField(next).getText()));
        assertFalse(TestIde.onEdt(() -> autoCheckBox(next).isSelected()));
        assertEquals("test-key", globals.apiKey);
        assertFalse(globals.autoCodeCompletion);
    }
}
