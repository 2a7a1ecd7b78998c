/*
 * Boots a test IDE once, against a backend and a config whose default tab is Chat, then checks the
 * tool window that the launcher creates, looked up by its id. One test reads the tab names in
 * order, the visibility and the selected content. The other test switches the theme on the EDT and
 * checks that Globals.theme and the window icon follow. Both tests share the static launcher and
 * toolWindow that start() sets, so neither needs its own setup.
 */
package com.zenrevan.plugin.aicoding.toolwindows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.configs.Globals;

import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;
import standin.ide.Launcher;

/** The tool window as plugin.xml registers it and the launcher creates it. */
class ToolWindowTest {
    static Launcher launcher;
    static ToolWindow toolWindow;

    @BeforeAll
    static void start() throws Exception {
        TestIde.home();
        BackendServer backend = TestIde.backend(3600, 0);
        // The third argument is a JSON fragment, with its leading comma, added to the config;
        // setting defaultTab to Chat is why the test below expects chatContent to be selected.
        TestIde.writeConfig(backend, "test-key", ", \"defaultTab\": \"Chat\"");
        launcher = TestIde.launch("Main.java", "class Main {}\n");
        toolWindow = ToolWindowManager.getInstance(launcher.project).getToolWindow("CODEV");
    }

    @Test
    void opensWithItsThreeTabsOnTheDefaultTab() throws Exception {
        List<String> tabs = Arrays.stream(toolWindow.getContentManager().getContents()).map(Content::getDisplayName).toList();
        assertEquals(List.of("Coding", "Chat", "Config"), tabs);
        assertTrue(toolWindow.isVisible());
        // The selected content is read through onEdt, on the event thread, and compared by
        // identity with the chatContent field of the window instance.
        assertSame(AICodingWindow.getInstance().chatContent, TestIde.onEdt(() -> toolWindow.getContentManager().getSelectedContent()));
    }

    @Test
    void themeChangeUpdatesTheToolWindowIcon() throws Exception {
        // onEdt takes a callable that returns a value, so this block returns null.
        TestIde.onEdt(() -> {
            launcher.setDarkTheme(true);
            return null;
        });
        assertEquals("dark", Globals.getInstance().theme);
        // The icon is identified only by the end of its ImageIcon description: the dark theme
        // gives the file with the _dark suffix, and the light theme gives the file without it.
        assertTrue(((ImageIcon) toolWindow.getIcon()).getDescription().endsWith("/icons/system-16_dark.png"));

        TestIde.onEdt(() -> {
            launcher.setDarkTheme(false);
            return null;
        });
        assertEquals("light", Globals.getInstance().theme);
        assertTrue(((ImageIcon) toolWindow.getIcon()).getDescription().endsWith("/icons/system-16.png"));
    }
}
