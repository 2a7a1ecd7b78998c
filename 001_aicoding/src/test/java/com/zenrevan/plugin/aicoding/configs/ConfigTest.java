/*
 * Checks how ConfigUtils.loadCustomConfig reads the custom config file into a CustomConfig and,
 * when a file exists, copies the chosen profile into the shared Globals singleton. The tests run
 * in a fixed order because they share the file at Configs.CUSTOM_CONFIG_FILE and the Globals
 * state: the first expects no file, the third writes one and the fourth overwrites it.
 * CustomConfig.mode() picks the main, sub or custom profile from the mode string. The URL getters
 * of Configs then build on the host that loading leaves behind.
 */
package com.zenrevan.plugin.aicoding.configs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.utils.ConfigUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigTest {
    @BeforeAll
    static void home() throws Exception {
        // Runs once before any test; the first test expects no config file to exist at that point.
        TestIde.home();
    }

    @Test
    @Order(1)
    void missingFileGivesDefaultsAndLeavesGlobals() {
        // With no file, loading still returns a CustomConfig with defaults: mode main, auto
        // completion on and a delay of 2.
        CustomConfig config = ConfigUtils.loadCustomConfig();
        assertEquals("main", config.getMode());
        assertTrue(config.mode().isAutoCodeCompletion());
        assertEquals(2, config.mode().getAutoCodeDelayTime());
        // On this path Globals is not touched: it is not marked loaded and its host stays empty.
        assertFalse(Globals.getInstance().isConfigLoaded);
        assertEquals("", Globals.getInstance().hostAddr);
    }

    @Test
    @Order(2)
    void modePicksTheProfile() {
        CustomConfig config = new CustomConfig();
        assertSame(config.main, config.mode());
        config.setMode("sub");
        assertSame(config.sub, config.mode());
        config.setMode("custom");
        assertSame(config.custom, config.mode());
        // A mode name that matches no profile falls back to main rather than failing or giving
        // null.
        config.setMode("unknown");
        assertSame(config.main, config.mode());
    }

    @Test
    @Order(3)
    void configFileRoundTripSetsGlobals() throws Exception {
        CustomConfig config = new CustomConfig();
        config.setMode("sub");
        config.sub.setApikey("키-1");
        config.sub.setChatType(Configs.STREAM);
        config.sub.setAutoCodeCompletion(false);
        config.sub.setRagMode(true);
        config.sub.setAutoCodeDelayTime(5);
        config.sub.setChatCodeUpload(true);
        // preReleaseVersion is set as a field, and the round trip shows it is still written and
        // read back through isPreReleaseVersion.
        config.sub.preReleaseVersion = true;
        // A different key in main shows that only the profile named by mode reaches Globals.
        config.main.setApikey("other");
        Files.writeString(Path.of(Configs.CUSTOM_CONFIG_FILE), config.toJSONString());

        CustomConfig loaded = ConfigUtils.loadCustomConfig();
        assertEquals("sub", loaded.getMode());
        assertEquals("키-1", loaded.mode().getApikey());
        assertTrue(loaded.mode().isPreReleaseVersion());

        Globals globals = Globals.getInstance();
        assertTrue(globals.isConfigLoaded);
        assertEquals("키-1", globals.apiKey);
        assertEquals(Configs.STREAM, globals.getChatMode());
        assertFalse(globals.autoCodeCompletion);
        assertTrue(globals.ragMode);
        assertTrue(globals.codeUpload);
        // The delay is stored in seconds and Globals reports milliseconds, so 5 becomes 5000.
        assertEquals(5000, globals.getAutoCodeTimeDelay());
        // an empty host falls back to HOST of settings.properties
        assertEquals(Configs.host(), globals.hostAddr);
        // Pins the host from the settings file, so the fallback check above compares against a
        // known value.
        assertEquals("https://service.example/api/backend", Configs.host());
    }

    @Test
    @Order(4)
    void hostOfTheProfileBuildsEveryUrl() throws Exception {
        // The host has a leading space and a trailing slash. The expected URLs show both are
        // removed before the paths are joined, which leaves one slash before code/v1.
        Files.writeString(Path.of(Configs.CUSTOM_CONFIG_FILE), "{\"mode\": \"main\", \"main\": {\"host\": \" http://127.0.0.1:9/api/backend/ \"}}");
        // The returned config is ignored; the call is made for its effect on the shared state that
        // the URL getters read.
        ConfigUtils.loadCustomConfig();
        assertEquals("http://127.0.0.1:9/api/backend/code/v1/completions?type=list", Configs.getCompletionUrl());
        assertEquals("http://127.0.0.1:9/api/backend/auth/v1/auth_device", Configs.getAuthDeviceUrl());
    }
}
