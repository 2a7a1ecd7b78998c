// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ide.ui;

import java.awt.Color;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/** Switches between a light and a dark look and feel and tells the listeners. */
public class LafManager {
    private static final LafManager instance = new LafManager();
    private final List<LafManagerListener> listeners = new CopyOnWriteArrayList<>();

    public static LafManager getInstance() {
        return instance;
    }

    public void addListener(LafManagerListener listener) {
        listeners.add(listener);
    }

    /** Installs the light or the dark look and feel, redraws every window and fires the listeners. */
    public void setDark(boolean dark) {
        try {
            UIManager.setLookAndFeel(dark ? new DarkLookAndFeel() : new MetalLookAndFeel());
        } catch (UnsupportedLookAndFeelException e) {
            throw new IllegalStateException(e);
        }
        for (Window window : Window.getWindows()) {
            SwingUtilities.updateComponentTreeUI(window);
        }
        for (LafManagerListener listener : listeners) {
            listener.lookAndFeelChanged(this);
        }
    }

    /** The dark look and feel: Metal with dark colours, under the name that dark themes carry. */
    static class DarkLookAndFeel extends MetalLookAndFeel {
        DarkLookAndFeel() {
            setCurrentTheme(new DefaultMetalTheme() {
                protected ColorUIResource getPrimary1() { return new ColorUIResource(new Color(0x6E, 0x6E, 0x6E)); }
                protected ColorUIResource getPrimary2() { return new ColorUIResource(new Color(0x4B, 0x6E, 0xAF)); }
                protected ColorUIResource getPrimary3() { return new ColorUIResource(new Color(0x45, 0x49, 0x4A)); }
                protected ColorUIResource getSecondary1() { return new ColorUIResource(new Color(0x5E, 0x60, 0x60)); }
                protected ColorUIResource getSecondary2() { return new ColorUIResource(new Color(0x3C, 0x3F, 0x41)); }
                protected ColorUIResource getSecondary3() { return new ColorUIResource(new Color(0x3C, 0x3F, 0x41)); }
                protected ColorUIResource getWhite() { return new ColorUIResource(new Color(0x2B, 0x2B, 0x2B)); }
                protected ColorUIResource getBlack() { return new ColorUIResource(new Color(0xBB, 0xBB, 0xBB)); }
            });
        }

        @Override
        public String getName() {
            return "Darcula";
        }

        @Override
        public void uninitialize() {
            super.uninitialize();
            setCurrentTheme(new DefaultMetalTheme());
        }
    }
}
