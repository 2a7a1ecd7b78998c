/*
 * Gathers static lookups for the plugin's icons and classpath resources, and builds the HTML head
 * fragment that links the bundled CSS and JavaScript. It also holds per-instance state for an
 * animated spinner label and a factory for read-only HTML panes. The static methods need no
 * instance. startSpinner, stopSpinner, spinnerLabel and createJEditorPane are reached through the
 * lazily created instance from getInstance, so callers sharing it share one label, timer and frame
 * index.
 */
package com.zenrevan.plugin.corus.utils;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.UIUtil;
import com.zenrevan.plugin.corus.configs.Configs;
import com.zenrevan.plugin.corus.configs.Globals;
import com.zenrevan.plugin.corus.toolwindows.CorusWindow;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class UIUtils {
    private static UIUtils instance;

    /**
     * Synchronized so that concurrent first calls create only one instance; the assignment inside
     * the expression both stores the new object and returns it.
     */
    public static synchronized UIUtils getInstance() {
        return (instance = (instance == null) ? new UIUtils() : instance);
    }

    public static boolean isDarkTheme() {
        return UIUtil.isUnderDarcula();
    }

    public static Icon getIcon() {
        return IconLoader.getIcon("/icons/corus-16.png", CorusWindow.class);
    }
    public static Icon getAutoOnIcon() {
        return IconLoader.getIcon("/icons/corus-auto-on.png", CorusWindow.class);
    }
    public static Icon getAutoOffIcon() {
        return IconLoader.getIcon("/icons/corus-auto-off.png", CorusWindow.class);
    }

    public static String getUserImagePath() {
        return "/icons/user-32.png";
    }

    /**
     * Returns a classpath path rather than a URL, and getCorusImageUrl resolves it. The
     * specialEdition flag is read at each call to choose between the two images.
     */
    public static String getCorusImagePath() {
        return Globals.getInstance().specialEdition

                ? "/icons/hr.png"
                : "/icons/corus-32.png";
    }

    public static URL getUserImageUrl() {
        // getResource returns null when the resource is not on the classpath; in makeHtmlHeader
        // such a null would be formatted as the text null.
        return UIUtils.class.getResource(getUserImagePath());
    }

    public static URL getCorusImageUrl() {
        return UIUtils.class.getResource(getCorusImagePath());
    }

    public static URL getCorusCSSUrl() {
        return UIUtils.class.getResource("/css/corus.css");
    }

    public static URL getCorusJSUrl() {
        return UIUtils.class.getResource("/css/corus.js");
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
     * Concatenates two stylesheet links followed by three script tags in the order autoloader,
     * core, then corus.js. Each href and src is the string form of the resource URL.
     */
    public static String makeHtmlHeader() {
        return "<link rel='stylesheet' href='%s' type='text/css'>".formatted(getCorusCSSUrl())
                +       "<link rel='stylesheet' href='%s' type='text/css'>".formatted(getPrismCSSUrl())
                +       "<script type='application/javascript' src='%s'></script>".formatted(getPrismAutoloaderJSUrl())
                +       "<script type='application/javascript' src='%s'></script>".formatted(getPrismCoreJSUrl())
                +       "<script type='application/javascript' src='%s'></script>".formatted(getCorusJSUrl());
    }

    // Spinner ====================================================================================================================
    public static Icon[] spinnerIcon = {
            AllIcons.Process.Step_1, AllIcons.Process.Step_2, AllIcons.Process.Step_3,
            AllIcons.Process.Step_4, AllIcons.Process.Step_5, AllIcons.Process.Step_6,
            AllIcons.Process.Step_7, AllIcons.Process.Step_8
    };
    /**
     * Index into spinnerIcon of the frame currently shown. It is kept across stop and start, so a
     * restarted spinner continues from the frame where it stopped.
     */
    int frameIndex = 0;
    public Timer spinnerTimer;
    /**
     * Created once per instance with the first frame. The timer only swaps this label's icon, so
     * callers add this same label to their UI.
     */
    public JLabel spinnerLabel = new JLabel(spinnerIcon[frameIndex], SwingConstants.CENTER);
    public void startSpinner() {
        // Each start stops the timer of an earlier start and creates a new timer that advances one
        // of the 8 frames every 200 ms, wrapping from 7 back to 0.
        stopSpinner();
        spinnerTimer = new Timer(Configs.SPINNER_SPEED, e -> {
            frameIndex = (frameIndex + 1) % spinnerIcon.length;
            spinnerLabel.setIcon(spinnerIcon[frameIndex]);
        });
        spinnerTimer.start();
    }

    public void stopSpinner() {
        // Does nothing when no timer has been created yet; the label keeps the frame it last
        // showed.
        if (spinnerTimer != null) {
            spinnerTimer.stop();
        }
    }

    // HTML pane ====================================================================================================================
    public JEditorPane createJEditorPane() {
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        pane.setContentType("text/html");
        // The cast below relies on HTMLEditorKit producing an HTMLDocument for the pane.
        pane.setEditorKit(new HTMLEditorKit());
        // Makes the pane use its component font and foreground where the HTML does not set them.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);

        HTMLDocument  htmlDoc  = (HTMLDocument) pane.getDocument();
        // A negative priority makes the document load synchronously, so setText finishes building
        // the document before it returns.
        htmlDoc.setAsynchronousLoadPriority(-1);

        return pane;
    }
}
