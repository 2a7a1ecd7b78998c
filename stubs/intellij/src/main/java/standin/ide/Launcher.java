// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package standin.ide;

import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays the IDE's part for one plug-in: reads META-INF/plugin.xml from the class path, opens the
 * given file in an editor and creates what plugin.xml registers, in this order: notification
 * groups, status bar widgets, editor factory listeners, the editor, tool windows, application
 * listeners, actions (as menu entries and as keys of the editor).
 */
public class Launcher {
    public final StandInProject project;
    public final JFrame frame = new JFrame();
    public final StandInStatusBar statusBar;
    public final EditorImpl editor;
    public final Map<String, AnAction> actions = new LinkedHashMap<>();
    public final Map<String, ToolWindow> toolWindows = new LinkedHashMap<>();
    private final Map<AnAction, Presentation> presentations = new LinkedHashMap<>();
    private final JLabel notificationLabel = new JLabel(" ");

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher FILE");
            System.exit(2);
        }
        start(new File(args[0]));
    }

    /** Starts the IDE on the file, on the UI thread, and returns once its window shows. */
    public static Launcher start(File file) throws InterruptedException, InvocationTargetException {
        AtomicReference<Launcher> launcher = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                launcher.set(new Launcher(file.getAbsoluteFile()));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the plug-in", e);
            }
        });
        return launcher.get();
    }

    private Launcher(File file) throws Exception {
        Element plugin = readPluginXml();
        LafManager.getInstance().setDark(false);
        project = new StandInProject(file.getParent());
        statusBar = new StandInStatusBar();
        frame.setTitle(file.getName() + " - " + text(plugin, "name"));

        for (Element group : elements(plugin, "notificationGroup")) {
            NotificationGroupManager.getInstance().registerNotificationGroup(group.getAttribute("id"));
        }
        // Notifications all go to one status line that keeps only the latest one, with line breaks
        // flattened; the IDE instead shows them as balloons or lists them in its notifications
        // tool window.
        NotificationGroupManager.getInstance().addListener(n -> SwingUtilities.invokeLater(
                () -> notificationLabel.setText(n.getType() + ": " + n.getContent().replace('\n', ' '))));

        for (Element element : elements(plugin, "statusBarWidgetFactory")) {
            StatusBarWidgetFactory factory = create(element.getAttribute("implementation"));
            if (factory.isAvailable(project) && factory.canBeEnabledOn(statusBar)) {
                StatusBarWidget widget = factory.createWidget(project);
                statusBar.addWidget(widget);
            }
        }
        for (Element element : elements(plugin, "editorFactoryListener")) {
            EditorFactory.getInstance().addEditorFactoryListener(create(element.getAttribute("implementation")));
        }

        editor = (EditorImpl) FileEditorManager.getInstance(project).openFile(new VirtualFile(file)).getEditor();
        JTabbedPane editorTabs = new JTabbedPane();
        editorTabs.addTab(file.getName(), editor.getComponent());

        JTabbedPane toolWindowArea = new JTabbedPane();
        for (Element element : elements(plugin, "toolWindow")) {
            String id = element.getAttribute("id");
            ToolWindowFactory factory = create(element.getAttribute("factoryClass"));
            ToolWindow toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(id);
            if (!element.getAttribute("icon").isEmpty()) {
                toolWindow.setIcon(IconLoader.getIcon(element.getAttribute("icon"), factory.getClass()));
            }
            toolWindow.addChangeListener(() -> SwingUtilities.invokeLater(() -> {
                int index = toolWindowArea.indexOfTab(id);
                toolWindowArea.setIconAt(index, toolWindow.getIcon());
                if (toolWindow.isVisible()) toolWindowArea.setSelectedIndex(index);
            }));
            toolWindowArea.addTab(id, toolWindow.getIcon(), toolWindow.getComponent());
            // Content is built for every tool window at start, and each one is shown at once; the
            // IDE builds a tool window's content only when that window is first opened.
            factory.createToolWindowContent(project, toolWindow);
            toolWindows.put(id, toolWindow);
            toolWindow.show();
        }

        for (Element element : elements(plugin, "listener")) {
            Object listener = create(element.getAttribute("class"));
            // Only listeners on the look-and-feel topic are subscribed, and a listener declared
            // for any other topic is created and then dropped; the IDE subscribes every declared
            // listener to its topic.
            if (LafManagerListener.TOPIC.equals(element.getAttribute("topic"))) {
                LafManager.getInstance().addListener((LafManagerListener) listener);
            }
        }

        JMenuBar menuBar = new JMenuBar();
        JMenu actionMenu = new JMenu("Code");
        JPopupMenu editorPopup = new JPopupMenu();
        for (Element element : elements(plugin, "action")) {
            AnAction action = create(element.getAttribute("class"));
            Presentation presentation = action.getTemplatePresentation();
            presentation.setText(element.getAttribute("text"));
            actions.put(element.getAttribute("id"), action);
            presentations.put(action, presentation);
            // Every action goes into the Code menu, whatever groups it names, and EditorPopupMenu
            // is the only group honoured; the IDE places an action only in the groups that its
            // add-to-group entries list.
            actionMenu.add(menuItem(action));
            for (Element group : elements(element, "add-to-group")) {
                if (group.getAttribute("group-id").equals("EditorPopupMenu")) editorPopup.add(menuItem(action));
            }
            for (Element shortcut : elements(element, "keyboard-shortcut")) {
                // Only first-keystroke is read, and it is read for any keymap: the keymap and
                // second-keystroke attributes are ignored, and the key is bound on the editor
                // component alone, not in the whole window as in the IDE.
                KeyStroke keyStroke = KeyStroke.getKeyStroke(shortcut.getAttribute("first-keystroke"));
                if (keyStroke == null) throw new IllegalArgumentException("Bad keystroke of " + element.getAttribute("id"));
                editor.getContentComponent().addKeyAction(keyStroke, () -> perform(action));
            }
        }
        actionMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                refreshMenu(actionMenu.getPopupMenu());
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        editor.getContentComponent().setComponentPopupMenu(editorPopup);
        editorPopup.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
                refreshMenu(editorPopup);
            }

            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
            }

            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
            }
        });
        JMenu viewMenu = new JMenu("View");
        JCheckBoxMenuItem darkItem = new JCheckBoxMenuItem("Dark theme");
        darkItem.addActionListener(e -> setDarkTheme(darkItem.isSelected()));
        viewMenu.add(darkItem);
        menuBar.add(actionMenu);
        menuBar.add(viewMenu);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorTabs, toolWindowArea);
        split.setResizeWeight(0.5);
        JPanel south = new JPanel(new BorderLayout());
        south.add(notificationLabel, BorderLayout.CENTER);
        south.add(statusBar, BorderLayout.EAST);
        frame.setJMenuBar(menuBar);
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.getContentPane().add(south, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(new Dimension(1200, 800));
        frame.setVisible(true);
        split.setDividerLocation(0.5);
        editor.getContentComponent().requestFocusInWindow();
    }

    /** Switches the look and feel, as the IDE's theme setting does. */
    public void setDarkTheme(boolean dark) {
        LafManager.getInstance().setDark(dark);
    }

    /** Runs an action as the IDE does: update first; only an enabled action is performed. */
    public boolean perform(AnAction action) {
        Presentation presentation = presentations.get(action);
        AnActionEvent event = new AnActionEvent(StandInProject.dataContext(project), presentation);
        action.update(event);
        if (!presentation.isEnabled()) return false;
        action.actionPerformed(event);
        return true;
    }

    private JMenuItem menuItem(AnAction action) {
        JMenuItem item = new JMenuItem(presentations.get(action).getText());
        item.putClientProperty(AnAction.class, action);
        item.addActionListener(e -> perform(action));
        return item;
    }

    private void refreshMenu(JPopupMenu menu) {
        for (java.awt.Component component : menu.getComponents()) {
            if (component instanceof JMenuItem item && item.getClientProperty(AnAction.class) instanceof AnAction action) {
                Presentation presentation = presentations.get(action);
                action.update(new AnActionEvent(StandInProject.dataContext(project), presentation));
                item.setEnabled(presentation.isEnabled());
                item.setIcon(presentation.getIcon());
            }
        }
    }

    private static Element readPluginXml() throws Exception {
        URL url = Thread.currentThread().getContextClassLoader().getResource("META-INF/plugin.xml");
        if (url == null) throw new IllegalStateException("No META-INF/plugin.xml on the class path");
        try (InputStream input = url.openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) found.add((Element) nodes.item(i));
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) throws ReflectiveOperationException {
        return (T) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                .getDeclaredConstructor().newInstance();
    }
}
