package com.zenrevan.plugin.corus.toolwindows;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.zenrevan.plugin.corus.configs.Configs;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The Corus tool window that plugin.xml registers, with the Coding, Chat and Config tabs. The host
 * creates one factory; getInstance() stays null until it has filled the tool window.
 */
public class CorusWindow implements ToolWindowFactory {
    /**
     * Set only after all three tabs are added, so callers never see half-built contents.
     */
    private static CorusWindow instance;

    public static CorusWindow getInstance() {
        return instance;
    }

    private ToolWindow toolWindow;
    public Content codingContent;
    public Content chatContent;

    /**
     * The Config panel is built first, so the config file is in Globals before the other panels
     * read it; the window opens on its default tab (Chat, or else Coding).
     */
    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        this.toolWindow = toolWindow;
        // The Config panel is built first, so the other panels read a loaded config.
        Config config = new Config();
        JPanel configPanel = config.createMainPanel();

        ContentFactory contentFactory = ContentFactory.getInstance();
        codingContent = contentFactory.createContent(new Coding().createMainPanel(project), Configs.CODING_PANEL_NAME, false);
        chatContent = contentFactory.createContent(new Chat().createMainPanel(), Configs.CHAT_PANEL_NAME, false);
        Content configContent = contentFactory.createContent(configPanel, Configs.CONFIG_PANEL_NAME, false);

        ContentManager contentManager = toolWindow.getContentManager();
        // The tabs appear in the order they are added: Coding, Chat, Config.
        contentManager.addContent(codingContent);
        contentManager.addContent(chatContent);
        contentManager.addContent(configContent);

        // Published before activateContent, once toolWindow and the contents are set.
        instance = this;
        // Any default tab other than Chat opens Coding.
        activateContent(config.getDefaultTab().equals(Configs.CHAT_PANEL_NAME) ? chatContent : codingContent);
    }

    public void activateContent(Content content) {
        // This needs createToolWindowContent to have run, since toolWindow is null before it.
        toolWindow.getContentManager().setSelectedContent(content);
    }
}
