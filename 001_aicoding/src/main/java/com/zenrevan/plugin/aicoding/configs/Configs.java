/*
 * Central constants and endpoint builders: edition, panel and chat-role names, timing values, and
 * URL templates for each backend service. Every get*Url method formats its template with getHost.
 * getHost triggers ConfigUtils.loadCustomConfig when the config is not yet loaded, so URLs use the
 * host read after that load. The instance methods read the API key from Globals and gather local
 * device details.
 */
package com.zenrevan.plugin.aicoding.configs;

import com.zenrevan.plugin.aicoding.notifications.Notifier;
import com.zenrevan.plugin.aicoding.utils.ConfigUtils;
import com.zenrevan.plugin.aicoding.utils.FileUtils;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Configs {

    static Configs instance;

    /**
     * Creates the shared instance on the first call and returns it afterwards.
     */
    public static Configs getInstance() {
        instance = (instance == null) ? new Configs() : instance;
        return instance;
    }

    public static final boolean PROD_MODE = true;
    public static final boolean DEBUGGING = false;

    public static final String ONE_SHOT = "One-Shot";
    public static final String STREAM = "Stream";

    public static final String CODING_PANEL_NAME = "Coding";
    public static final String CHAT_PANEL_NAME = "Chat";
    public static final String CONFIG_PANEL_NAME = "Config";

    public static final String DEFAULT_EDITION = "Basic";
    public static final String TERI_EDITION = "Teri";
    public static final String JADEN_EDITION = "Jaden";

    /**
     * PROD_MODE picks which config file name is used.
     */
    public static final String configFileName = PROD_MODE ? "aicoding-config.json" : "aicoding-dev-config.json";
    public static final String CUSTOM_CONFIG_FILE = FileUtils.getConfigFilePath();
    public static final String BEARER_TOKEN = "BearerToken";
    public static final String NO_AUTH = "NoAuth";

    public static final String GITHUB_URL = "https://github.com/example-org/example-project/issues/new/choose";
    public static final String EMAIL_URL = "mailto:support@service.example";

    /**
     * Reads HOST from the bundled properties resource. The fallback is returned only when loading
     * raises an IOException. A missing key yields null, as Properties.getProperty does.
     */
    public static String host() {
        Properties prop = new Properties();
        String propFile = "META-INF/settings.properties";
        String resultHost = "https://service.example/api/backend";

        try (InputStream input = Configs.class.getClassLoader().getResourceAsStream(propFile)) {
            prop.load(input);
            return prop.getProperty("HOST");
        } catch (IOException ex) {
            return resultHost;
        }
    }

    /**
     * Checks isConfigLoaded first so hostAddr is read after a config load attempt. Values set
     * through Globals.setHostAddr carry no trailing slash, so the templates' leading slash is not
     * doubled.
     */
    public static String getHost() {
        Globals globals = Globals.getInstance();
        if (!globals.isConfigLoaded)
            ConfigUtils.loadCustomConfig();
        return globals.hostAddr;
    }

    static String AUTH_DEVICE_URL = "%s/auth/v1/auth_device";
    public static String getAuthDeviceUrl() {
        return AUTH_DEVICE_URL.formatted(getHost());
    }

    /**
     * The second placeholder takes an optional query string. With host h, getCodeCompletionUrl
     * gives h/code/v1/completions and getCompletionUrl gives h/code/v1/completions?type=list.
     */
    static String CODE_COMPLETION_URL = "%s/code/v1/completions%s";
    public static String getCodeCompletionUrl() {
        return CODE_COMPLETION_URL.formatted(getHost(), "");
    }

    public static String getCompletionUrl() {
        return CODE_COMPLETION_URL.formatted(getHost(), "?type=list");
    }

    static String EXPLANATION_URL = "%s/code/v1/explanation";
    public static String getExplanationUrl() {
        return EXPLANATION_URL.formatted(getHost());
    }

    static String COMMENT_URL = "%s/code/v1/comment";
    public static String getCommentUrl() {
        return COMMENT_URL.formatted(getHost());
    }

    static String TRANSLATION_URL = "%s/code/v1/translation";
    public static String getTranslationUrl() {
        return TRANSLATION_URL.formatted(getHost());
    }

    static String TEST_CODE_GEN_URL = "%s/code/v1/testcodegen";
    public static String getTestCodeGenUrl() {
        return TEST_CODE_GEN_URL.formatted(getHost());
    }

    static String REFACTOR_URL = "%s/code/v1/refactor";
    public static String getRefactorUrl() {
        return REFACTOR_URL.formatted(getHost());
    }

    static String USER_RESPONSE_URL = "%s/code/v1/user/response";
    public static String getUserResponseUrl() {
        return USER_RESPONSE_URL.formatted(getHost());
    }

    static String COMPLETION_INTRO_URL = "%s/code/v1/welcome-message";
    public static String getCompletionIntroUrl() {
        return COMPLETION_INTRO_URL.formatted(getHost());
    }

    static String HEALTH_LIVE_URL = "%s/health/live";
    public static String getHealthLiveUrl() {
        return HEALTH_LIVE_URL.formatted(getHost());
    }

    static String CHAT_URL = "%s/chat/v1/completions";
    public static String getChatUrl() {
        return CHAT_URL.formatted(getHost());
    }

    /**
     * Returns the key held in Globals; reading it may first load the config. If it is still empty,
     * a notification asks the user to check the registered API key and an empty string is
     * returned, so callers must handle "".
     */
    public String getUserKey() {
        if (!Globals.getInstance().getApiKey().isEmpty()) {
            return Globals.getInstance().getApiKey();
        } else {
            Notifier.showMessage("인증 오류가 발생했습니다.\n등록된 `API Key`를 확인하시기 바랍니다.", true);
        }

        return "";
    }

    static String TOPIC_URL = "%s/chat/v1/topic";
    public static String getTopicUrl() {
        return TOPIC_URL.formatted(getHost());
    }

    public static final String CHAT_ROLE_USER = "user";
    public static final String CHAT_ROLE_SYSTEM = "system";

    /**
     * Auto-completion delay in seconds; Globals.getAutoCodeTimeDelay multiplies its stored value
     * by 1000 to get milliseconds.
     */
    public static final int TIMER_DELAY = 2;
    public static final int SPINNER_SPEED = 200;

    /**
     * Returns a two-element list of the local machine's IP address followed by its host name. If
     * the local host cannot be resolved, both are empty strings and the stack trace is posted
     * asynchronously to the error-logging endpoint.
     */
    public List<String> getDeviceInfo() {
        String userIPAddress = "";
        String userHostName = "";

        try {
            InetAddress address = InetAddress.getLocalHost();
            userIPAddress = address.getHostAddress();
            userHostName = address.getHostName();
        } catch (UnknownHostException e) {
            HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
        }

        return List.of(userIPAddress, userHostName);
    }

    static String ERROR_LOGGING_URL = "%s/debug/v1/save-plugin-error";
    public static String getErrorLoggingUrl() {
        return ERROR_LOGGING_URL.formatted(getHost());
    }
    public static final String THEME_DARK = "dark";
    public static final String THEME_LIGHT = "light";

    public static final String TOOLWINDOW_ID = "CODEV";

    public static final String WIDGET_ID = "AICodingWidget";

    public static final String WIDGET_DISPLAY_NAME = "CODEV";

    public static final String CLIENT_TYPE = "jetbrains";
}
