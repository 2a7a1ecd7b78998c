/*
 * Runs one scenario on the Coding tab's card panel from start to end. It begins with the backend
 * stopped so the built-in welcome appears, then restarts a backend on the same port and uses Home
 * to fetch the backend's welcome. It then checks the font zoom buttons and how a running request
 * handles Stop and a second click. The steps share Globals and the port, so their order matters,
 * and each one waits on the shown text before the next click.
 */
package com.zenrevan.plugin.aicoding.toolwindows;

import static com.zenrevan.plugin.aicoding.TestIde.click;
import static com.zenrevan.plugin.aicoding.TestIde.find;
import static com.zenrevan.plugin.aicoding.TestIde.label;
import static com.zenrevan.plugin.aicoding.TestIde.labels;
import static com.zenrevan.plugin.aicoding.TestIde.shown;
import static com.zenrevan.plugin.aicoding.TestIde.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.configs.Globals;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;

/** The welcome card, Home, zoom, Stop and the busy notice of the Coding tab. */
class CodingHomeTest {
    static final String BUILT_IN = "서버와의 통신 상태가 좋지 않아 현재 사용이 어렵습니다.";
    static final String FROM_BACKEND = "jetbrains 환경에서 코딩 도우미를 사용할 준비가 되었습니다.";

    /**
     * The Home and zoom controls are labels told apart by their tool tips; CodingWindowTest reuses
     * this lookup.
     */
    static JLabel tip(JPanel root, String toolTip) {
        return find(root, JLabel.class).stream().filter(l -> toolTip.equals(l.getToolTipText())).findFirst().orElseThrow();
    }

    @Test
    void welcomeHomeZoomStopAndBusy() throws Exception {
        TestIde.home();
        BackendServer down = TestIde.backend(3600, 0);
        TestIde.writeConfig(down, "test-key", ", \"autoCodeCompletion\": false");
        // The config now points at a port with no server, so the first welcome must be the
        // built-in one.
        down.stop();
        TestIde.launch("Calc.java", "class Calc {\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n");
        JPanel cards = AICodingWindow.getInstance().codingWindow.cardPanel;
        waitFor("the built-in welcome", () -> shown(cards).contains(BUILT_IN));

        // Reusing the stopped server's port makes the host in the config work again without
        // rewriting the file.
        BackendServer backend = BackendServer.start(down.port(), List.of("test-key"), 3600, 0);
        click(tip(cards, "Home"));
        waitFor("the welcome of the backend", () -> shown(cards).contains(FROM_BACKEND) && !shown(cards).contains(BUILT_IN));

        int size = cards.getFont().getSize();
        click(tip(cards, "font-size UP"));
        // One UP step adds 3 to the font size of the card labels.
        assertEquals(size + 3, label(cards, "Completion").getFont().getSize());
        // Globals records the new size as well, expected to be 13 after one step.
        assertEquals(13, Globals.getInstance().fontSize);
        click(tip(cards, "font-size DOWN"));
        assertEquals(size, label(cards, "Completion").getFont().getSize());

        try (TestIde.Hang hang = new TestIde.Hang()) {
            Globals.getInstance().setHostAddr(hang.host());
            click(label(cards, "Completion"));
            // A Stop link appears while the request to the Hang host is still open.
            waitFor("the running request", () -> labels(cards, "[Stop]").size() == 1);
            assertTrue(shown(cards).contains("[Completion] preparing an answer..."));
            // A second click while the first request runs only brings up the busy notice.
            click(label(cards, "Completion"));
            assertTrue(TestIde.notes.contains("먼저 요청한 내용을 처리 중입니다. 잠시만 더 기다려주십시오."));

            click(labels(cards, "[Stop]").get(0));
            // Stop marks the plug-in idle at once, before the panel returns home.
            assertTrue(Globals.getInstance().isIdle);
            waitFor("home again", () -> shown(cards).contains(FROM_BACKEND) && labels(cards, "[Stop]").isEmpty());
            assertFalse(shown(cards).contains("[Completion]"), shown(cards));
        } finally {
            // Runs in finally, so a failure cannot leave Globals pointing at the closed Hang
            // server for later tests.
            Globals.getInstance().setHostAddr(TestIde.host(backend.port()));
        }
    }
}
