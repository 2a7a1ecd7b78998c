package com.zenrevan.plugin.aicoding.toolwindows;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.utils.UIUtils;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The CODEV tool window that plugin.xml registers, with the Coding, Chat and Config tabs. The host
 * creates one factory; getInstance() stays null until it has filled the tool window.
 */
public class AICodingWindow implements ToolWindowFactory {
    /**
     * Set only at the end of createToolWindowContent, after all three tabs exist.
     */
    private static AICodingWindow instance;

    public static AICodingWindow getInstance() {
        return instance;
    }

    public ConfigWindow configWindow;
    public CodingWindow codingWindow;
    public ChatWindow chatWindow;
    public ToolWindow toolWindow;
    public Content codingContent;
    public Content chatContent;

    /**
     * The Config panel is built first: it loads the config file into Globals, which the other two
     * panels read. The window opens on the default tab of the config; any value but Chat gives
     * Coding.
     */
    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        this.toolWindow = toolWindow;
        // Globals gets the project before any panel is built.
        Globals.getInstance().setProject(project);

        configWindow = new ConfigWindow();
        codingWindow = new CodingWindow();
        chatWindow = new ChatWindow();
        // Built ahead of the Coding and Chat panels below, which read what this panel loads into
        // Globals.
        JPanel configPanel = configWindow.createMainPanel();

        ContentFactory contentFactory = ContentFactory.getInstance();
        codingContent = contentFactory.createContent(codingWindow.createMainPanel(), Configs.CODING_PANEL_NAME, false);
        chatContent = contentFactory.createContent(chatWindow.createMainPanel(), Configs.CHAT_PANEL_NAME, false);
        Content configContent = contentFactory.createContent(configPanel, Configs.CONFIG_PANEL_NAME, false);

        ContentManager contentManager = toolWindow.getContentManager();
        // The tabs show in this order: Coding, Chat, Config.
        contentManager.addContent(codingContent);
        contentManager.addContent(chatContent);
        contentManager.addContent(configContent);

        // Set before the activate and icon calls, so code they start can already reach
        // getInstance().
        instance = this;
        // This is an exact string compare, so getDefaultTab() must not return null.
        activateContent(configWindow.getDefaultTab().equals(Configs.CHAT_PANEL_NAME) ? chatContent : codingContent);
        updateToolWindowIcon();
    }

    public void activateContent(Content content) {
        toolWindow.getContentManager().setSelectedContent(content);
    }

    public void updateToolWindowIcon() {
        toolWindow.setIcon(UIUtils.getIcon());
    }
}
