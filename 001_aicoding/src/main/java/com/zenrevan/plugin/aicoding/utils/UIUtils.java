/*
 * Resolves plugin icons and classpath resource URLs, builds the HTML head that links the chat
 * stylesheets and scripts, and holds a spinner label animated by a Swing timer. The lookups are
 * static, while the spinner state (frame index, timer, label) lives on the instance that
 * getInstance creates lazily, so callers using that instance share one spinner. The system avatar
 * path is chosen from Globals.specialEdition.
 */
package com.zenrevan.plugin.aicoding.utils;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.toolwindows.AICodingWindow;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

public class UIUtils {
    private static UIUtils instance;

    public static synchronized UIUtils getInstance() {
        // Synchronized so that concurrent first calls create only one instance; the assignment
        // expression also returns it.
        return instance = instance == null ? new UIUtils() : instance;
    }

    public static boolean isDarkTheme() {
        // Only look-and-feel names containing "Darcula" count as dark.
        return UIManager.getLookAndFeel().getName().contains("Darcula");
    }

    public static Icon getIcon() {
        return IconLoader.getIcon("/icons/system-16.png", AICodingWindow.class);
    }

    public static Icon getAutoOnIcon() {
        return IconLoader.getIcon("/icons/system-auto-on.png", AICodingWindow.class);
    }

    public static Icon getAutoOffIcon() {
        return IconLoader.getIcon("/icons/system-auto-off.png", AICodingWindow.class);
    }

    public static Icon getUnhealthyIcon() {
        return IconLoader.getIcon("/icons/system-off.png", AICodingWindow.class);
    }

    public static String getUserImagePath() {
        return "/icons/user-32.png";
    }

    public static String getSystemImagePath() {
        Globals globals = Globals.getInstance();
        String imagePath;
        // An edition name that is not listed falls through to the default avatar.
        switch (globals.specialEdition) {
            case "Morgan":
                imagePath = "/icons/hr.png";
                break;
            case "Casey":
                imagePath = "/icons/casey.jpg";
                break;
            default:
                imagePath = "/icons/system-32.png";
                break;
        }
        return imagePath;
    }

    // 이미지 편의상 URL로 뽑을 수 있는 메소드로 만듬
    public static URL getUserImageUrl() {
        // The leading slash resolves the path from the classpath root, and getResource returns
        // null when the file is absent.
        return UIUtils.class.getResource(getUserImagePath());
    }

    public static URL getSystemImageUrl() {
        return UIUtils.class.getResource(getSystemImagePath());
    }

    public static URL getAnimationImageUrl(int idx) {
        // Any index other than 0 selects the second frame.
        if (idx == 0) {
            return UIUtils.class.getResource("/icons/hr_loading_0.jpg");
        } else {
            return UIUtils.class.getResource("/icons/hr_loading_1.jpg");
        }
    }

    public static URL getSystemCSSUrl() {
        return UIUtils.class.getResource("/css/system.css");
    }

    public static URL getSystemJSUrl() {
        return UIUtils.class.getResource("/css/system.js");
    }

    public static URL getPrismCSSUrl() {
        return UIUtils.class.getResource("/css/prism.css");
    }

    public static URL getPrismAutoloaderJSUrl() {
        return UIUtils.class.getResource("/css/prism-autoloader.min.js");
    }

    public static URL getPrismCoreJSUrl() {
        return UIUtils.class.getResource("/css/prism-core.min.js");
    }

    /**
     * Each URL is inserted with its toString form, so a resource that cannot be found would appear
     * as the text "null" in the href or src.
     */
    public static String makeHtmlHeader() {
        return "<link rel='stylesheet' href='%s' type='text/css'>".formatted(getSystemCSSUrl()) +
               "<link rel='stylesheet' href='%s' type='text/css'>".formatted(getPrismCSSUrl()) +
               "<script type='application/javascript' src='%s'></script>".formatted(getPrismAutoloaderJSUrl()) +
               "<script type='application/javascript' src='%s'></script>".formatted(getPrismCoreJSUrl()) +
               "<script type='application/javascript' src='%s'></script>".formatted(getSystemJSUrl());
    }

    public static Icon[] spinnerIcon = new Icon[]{
            AllIcons.Process.Step_1,
            AllIcons.Process.Step_2,
            AllIcons.Process.Step_3,
            AllIcons.Process.Step_4,
            AllIcons.Process.Step_5,
            AllIcons.Process.Step_6,
            AllIcons.Process.Step_7,
            AllIcons.Process.Step_8,
    };

    int frameIndex = 0;
    public  Timer spinnerTimer;
    /**
     * The label starts on the first frame, since frameIndex is 0 when the instance is created.
     */
    public  JLabel spinnerLabel = new JLabel(spinnerIcon[frameIndex], SwingConstants.CENTER);

    /**
     * Each call stops the timer of an earlier start and creates a new one, so one stopSpinner ends
     * the spinner.
     */
    public  void startSpinner() {
        // Stopping first keeps at most one running timer attached to this label.
        stopSpinner();
        spinnerTimer = new Timer(Configs.SPINNER_SPEED, e -> {
            // The index wraps with the modulus, so frame 7 of the 8 icons is followed by 0. A
            // Swing Timer fires on the event dispatch thread, so setIcon runs there.
            frameIndex = (frameIndex + 1) % spinnerIcon.length;
            spinnerLabel.setIcon(spinnerIcon[frameIndex]);
        });
        spinnerTimer.start();
    }

    public  void stopSpinner() {
        // The null check covers a stop that comes before any start. frameIndex is not reset, so
        // the next start resumes from the current frame.
        if (spinnerTimer != null) {
            spinnerTimer.stop();
        }
    }

    public JEditorPane createJEditorPane() {
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        pane.setContentType("text/html");
        pane.setEditorKit(new HTMLEditorKit());
        // This property makes the HTML text use the pane's own font and colors where the markup
        // sets none.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        return pane;
    }

}
