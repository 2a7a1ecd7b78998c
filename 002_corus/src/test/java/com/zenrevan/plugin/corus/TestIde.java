package com.zenrevan.plugin.corus;

import standin.backend.BackendServer;
import standin.ide.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Test helper: a home folder of its own, the backend stand-in and the stand-in IDE, joined as the
 * start command joins them. home() and backend() must run before any plug-in class is loaded:
 * Configs reads user.home and corus.host once.
 */
public final class TestIde {
    public static Path home;

    public static Path home() throws Exception {
        // A new temporary folder on each call, so every test class starts with an empty config
        // folder.
        home = Files.createTempDirectory("corus-home");
        // writeConfig writes into .config, and Files.writeString does not create missing parent
        // folders.
        Files.createDirectories(home.resolve(".config"));
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** Starts the backend stand-in on a free port and points corus at it. */
    public static BackendServer backend(long tokenTtlSeconds) throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back through port().
        BackendServer backend = BackendServer.start(0, List.of("test-key"), tokenTtlSeconds, 0);
        // Must be set before Configs loads, which reads corus.host once.
        System.setProperty("corus.host", "http://127.0.0.1:" + backend.port());
        return backend;
    }

    /** Writes ~/.config/corus-config.json. */
    public static void writeConfig(String json) throws Exception {
        Files.writeString(home.resolve(".config/corus-config.json"), json);
    }

    public static String readConfig() throws Exception {
        return Files.readString(home.resolve(".config/corus-config.json"));
    }

    public static Launcher launch(String fileName, String code) throws Exception {
        // The project file lives under the same temporary home, next to .config.
        Path file = home.resolve("project").resolve(fileName);
        Files.createDirectories(file.getParent());
        Files.writeString(file, code);
        return Launcher.start(new File(file.toString()));
    }

    public static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // invokeAndWait blocks the caller until the body has run; it throws an Error when called
        // on the EDT itself, so onEdt must not be nested inside onEdt.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        // Checked exceptions cannot leave the Runnable, so they are carried out and rethrown on
        // the calling thread.
        if (error.get() != null) throw error.get();
        return result.get();
    }

    public static void onEdt(Runnable runnable) throws Exception {
        onEdt(() -> {
            runnable.run();
            // The Runnable form yields null.
            return null;
        });
    }

    /** Waits up to 15 s for the condition, checked on the UI thread. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is evaluated on the EDT so Swing state is read on its own thread; it is
        // polled every 50 ms until the 15000 ms deadline.
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // A match that is also a container is listed first, then its descendants, depth first.
            if (child instanceof Container container) found.addAll(find(container, type));
        }
        return found;
    }

    /** The labels whose text contains the given text. */
    public static List<JLabel> labels(Container root, String text) {
        // Labels without text are skipped.
        return find(root, JLabel.class).stream().filter(l -> l.getText() != null && l.getText().contains(text)).toList();
    }

    /** Clicks a component as the user does: its mouse listeners get the click. */
    public static void click(Component component) throws Exception {
        onEdt(() -> {
            // A single click at (1, 1), no modifiers, not a popup trigger.
            MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false);
            // Listeners are called directly, not through the event queue, so the click has been
            // handled when onEdt returns; a component without mouse listeners ignores it.
            for (MouseListener listener : component.getMouseListeners()) listener.mouseClicked(event);
        });
    }
}
