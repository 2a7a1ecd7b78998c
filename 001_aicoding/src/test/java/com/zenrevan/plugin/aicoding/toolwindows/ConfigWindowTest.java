/*
 * Checks the Config tab of a launched plug-in. Each field edit writes the main profile to the
 * config file and updates Globals at once, and loading the file again gives back the same values.
 * It also checks the help links on a desktop that cannot browse. It then builds new ConfigWindow
 * instances from fresh config files to check how the edition setting maps to its combo box and is
 * saved back. The tests share one window, one backend and the file on disk.
 */
package com.zenrevan.plugin.aicoding.toolwindows;

import static com.zenrevan.plugin.aicoding.TestIde.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.ConfigEntry;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.utils.ConfigUtils;

import java.awt.Desktop;
import java.io.File;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;

/** The Config tab saves each option at once, applies it and loads it again. */
class ConfigWindowTest {
    static BackendServer backend;
    static ConfigWindow config;
    static JPanel panel;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        backend = TestIde.backend(3600, 0);
        // The config starts with an empty key, so the key typed in the first test is a real
        // change.
        TestIde.writeConfig(backend, "", "");
        TestIde.launch("Main.java", "class Main {}\n");
        config = AICodingWindow.getInstance().configWindow;
        panel = config.mainPanelBuilder.getPanel();
    }

    static JsonNode saved() throws Exception {
        // Reads the file from disk each time, so every assertion sees what the last edit wrote.
        return new ObjectMapper().readTree(new File(Configs.CUSTOM_CONFIG_FILE)).get("main");
    }

    static void edit(Runnable change) throws Exception {
        // The file is read right after this returns, so the test relies on onEdt returning only
        // once the change and its listeners have run.
        onEdt(() -> {
            change.run();
            return null;
        });
    }

    @Test
    void optionsAreSavedAtOnceAppliedAndLoadedAgain() throws Exception {
        Globals globals = Globals.getInstance();
        // Setting the text alone saves the key; no save button is pressed.
        edit(() -> config.apiKeyTextField.setText("my-key"));
        assertEquals("my-key", saved().get("apikey").asText());
        assertEquals("my-key", globals.apiKey);

        // Auto completion starts on, so one click turns it off.
        edit(config.autoCodeCompletionCheckBox::doClick);
        assertFalse(saved().get("autoCodeCompletion").asBoolean());
        assertFalse(globals.autoCodeCompletion);

        edit(config.ragCheckBox::doClick);
        assertTrue(saved().get("ragMode").asBoolean());
        assertTrue(globals.ragMode);

        // The box holds Integer items; 5 seconds is saved as 5 and applied as 5000 ms.
        edit(() -> config.autoCodeDelayComboBox.setSelectedItem(5));
        assertEquals(5, saved().get("autoCodeDelayTime").asInt());
        assertEquals(5000, globals.getAutoCodeTimeDelay());

        ConfigEntry loaded = ConfigUtils.loadCustomConfig().mode();
        assertEquals("my-key", loaded.getApikey());
        assertFalse(loaded.isAutoCodeCompletion());
        assertTrue(loaded.isRagMode());
        assertEquals(5, loaded.getAutoCodeDelayTime());
        // the host in use, protocol and host only
        assertEquals(1, TestIde.labels(panel, "주의! 사용중인 호스트는 [http://127.0.0.1]입니다.").size());
    }

    @Test
    void helpLinksGoToTheBrowser() {
        // Under Xvfb the desktop has no BROWSE action: Desktop.browse throws, and HttpUtils.browser,
        // which catches only IOException and URISyntaxException, lets it out of the click.
        assumeFalse(Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        for (String link : new String[]{"github", "help@plugin.example"}) {
            assertThrows(UnsupportedOperationException.class, () -> TestIde.click(TestIde.labels(panel, link).get(0)));
        }
    }

    @Test
    void defaultTabAndEditionMappings() throws Exception {
        // no default tab in the file: the window opens on Coding
        AICodingWindow window = AICodingWindow.getInstance();
        assertSame(window.codingContent, onEdt(() -> window.toolWindow.getContentManager().getSelectedContent()));

        // Each row gives the value written to the file, the label the combo box must show and the
        // value saved back after an edit; in the third row the saved value differs from the
        // written one.
        String[][] editions = {{"Alpha", "알파", "Alpha"}, {"Beta", "베타", "Beta"}, {"Casey", "기본", "Basic"}};
        for (String[] edition : editions) {
            // The current auto completion state is written along, so rewriting the file does not
            // flip that option.
            TestIde.writeConfig(backend, "test-key", ", \"specialEdition\": \"%s\", \"autoCodeCompletion\": %b"
                    .formatted(edition[0], Globals.getInstance().autoCodeCompletion));
            ConfigWindow next = onEdt(() -> {
                // A new window reads the file when its panel is built, which is how the edition
                // from the file reaches the combo box.
                ConfigWindow loaded = new ConfigWindow();
                loaded.createMainPanel();
                return loaded;
            });
            assertEquals(edition[1], next.editionComboBox.getSelectedItem());
            // Toggling an unrelated box makes the window save the profile, which writes the
            // edition back in its stored form.
            edit(next.ragCheckBox::doClick);
            assertEquals(edition[2], saved().get("specialEdition").asText());
            assertEquals(edition[2], Globals.getInstance().specialEdition);
        }
    }
}
