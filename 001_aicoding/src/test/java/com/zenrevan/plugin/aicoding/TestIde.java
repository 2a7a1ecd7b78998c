package com.zenrevan.plugin.aicoding;

import com.intellij.notification.NotificationGroupManager;

import standin.backend.BackendServer;
import standin.ide.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Test helper: a home folder of its own, the backend stand-in and the stand-in IDE, joined as the
 * start command joins them. home() must run before any plug-in class is loaded.
 */
public final class TestIde {
    /**
     * Set by home(); every other helper resolves its paths from it, so home() has to run first.
     */
    public static Path home;
    /** The notifications shown since the launch. */
    public static final List<String> notes = new CopyOnWriteArrayList<>();

    /**
     * Makes a fresh temp home with a .config folder, where writeConfig puts the file, and points
     * user.home at it.
     */
    public static Path home() throws Exception {
        home = Files.createTempDirectory("aicoding-home");
        Files.createDirectories(home.resolve(".config"));
        System.setProperty("user.home", home.toString());
        return home;
    }

    public static BackendServer backend(long tokenTtlSeconds, int quota) throws Exception {
        return BackendServer.start(0, List.of("test-key"), tokenTtlSeconds, quota);
    }

    public static String host(int port) {
        return "http://127.0.0.1:%d/api/backend".formatted(port);
    }

    /** The body of a GET on the backend stand-in. */
    public static String get(BackendServer backend, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host(backend.port()) + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Writes the config file with one main profile pointed at the backend stand-in. */
    public static void writeConfig(BackendServer backend, String apiKey, String more) throws Exception {
        // more goes inside the main object, so it has to start with a comma. For example, ",
        // \"autoCodeDelayTime\": 1" adds that key after apikey. apiKey goes in as it is, so it
        // must not contain quotes.
        Files.writeString(home.resolve(".config/aicoding-config.json"),
                "{\"mode\": \"main\", \"main\": {\"host\": \"%s\", \"apikey\": \"%s\"%s}}"
                        .formatted(host(backend.port()), apiKey, more));
    }

    public static Launcher launch(String fileName, String code) throws Exception {
        Path file = home.resolve("project").resolve(fileName);
        Files.createDirectories(file.getParent());
        Files.writeString(file, code);
        Launcher launcher = Launcher.start(new File(file.toString()));
        // Only notifications shown after this listener is added end up in notes.
        NotificationGroupManager.getInstance().addListener(n -> notes.add(n.getContent()));
        return launcher;
    }

    public static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // invokeAndWait blocks until the callable has run. It throws if it is called on the UI
        // thread itself, so onEdt must be called from the test thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                // The exception is carried out and rethrown on the caller's thread. Errors are not
                // caught here.
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /** Waits up to 15 s for the condition, checked on the UI thread. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The condition is polled every 50 ms until 15000 ms have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // Searches depth first through all nested containers. root itself is never in the
            // result.
            if (child instanceof Container container) found.addAll(find(container, type));
        }
        return found;
    }

    /** The labels whose text contains the given text. */
    public static List<JLabel> labels(Container root, String text) {
        return find(root, JLabel.class).stream().filter(l -> l.getText() != null && l.getText().contains(text)).toList();
    }

    /** The one label whose text is exactly the given text. */
    public static JLabel label(Container root, String text) {
        List<JLabel> found = find(root, JLabel.class).stream().filter(l -> text.equals(l.getText())).toList();
        // Zero matches or more than one fails the test, so a label text must be unique.
        if (found.size() != 1) throw new AssertionError(found.size() + " labels read " + text);
        return found.get(0);
    }

    /** What root and the components under it show: label texts and the text of text components. */
    public static String shown(Container root) {
        StringBuilder text = new StringBuilder();
        // Unlike find, this includes root itself.
        List<Component> all = new ArrayList<>(List.of(root));
        all.addAll(find(root, Component.class));
        for (Component c : all) {
            if (c instanceof JLabel l && l.getText() != null) text.append(l.getText()).append('\n');
            try {
                // Reading from 0 to the length cannot be out of range, so a failure here is turned
                // into an unchecked exception.
                if (c instanceof JTextComponent t) text.append(t.getDocument().getText(0, t.getDocument().getLength())).append('\n');
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
        return text.toString();
    }

    /** Clicks a component as the user does: its mouse listeners get the click. */
    public static void click(Component component) throws Exception {
        onEdt(() -> {
            clickNow(component);
            return null;
        });
    }

    /** Clicks later on the UI thread, for a click that opens a modal dialog. */
    public static void clickLater(Component component) {
        // invokeLater returns at once, so a modal dialog's event loop does not block the test
        // thread.
        SwingUtilities.invokeLater(() -> clickNow(component));
    }

    private static void clickNow(Component component) {
        // One click at (1,1) with no modifiers. Only mouseClicked of the listeners is called;
        // pressed and released never happen.
        MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false);
        for (MouseListener listener : component.getMouseListeners()) listener.mouseClicked(event);
    }

    /** A backend that takes every request and never answers; close() ends them. */
    public static class Hang implements AutoCloseable {
        /**
         * Port 0 takes any free port. Bound to loopback, with a backlog of 50.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final List<Socket> taken = new CopyOnWriteArrayList<>();
        /** The request line of each request taken, e.g. "POST /api/backend/code/v1/completions HTTP/1.1". */
        public final List<String> requests = new CopyOnWriteArrayList<>();

        public Hang() throws Exception {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        taken.add(socket);
                        // Only the request line is read. The socket stays open and nothing is
                        // written back, so the client keeps waiting.
                        requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    }
                } catch (Exception closed) {
                    // the server is closed
                }
            });
            // Daemon, so this thread does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        public String host() {
            return TestIde.host(server.getLocalPort());
        }

        @Override
        public void close() throws Exception {
            // Closing the server ends the accept loop, and closing each taken socket fails the
            // request still waiting on it.
            server.close();
            for (Socket socket : taken) socket.close();
        }
    }
}
