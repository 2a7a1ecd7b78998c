/*
 * Fixed settings for the plugin: config keys and their default JSON, panel and mode names, backend
 * endpoint URLs, and timing and size constants, plus two instance helpers. Every endpoint URL is
 * built by string concatenation from host, through the iam, backend and chat prefixes. getUserKey
 * reads the API key from Globals. When that key is empty, it shows a notice and returns an empty
 * string. getDeviceInfo returns the local IP address and host name.
 */
package com.zenrevan.plugin.corus.configs;

import com.zenrevan.plugin.corus.notifications.Notifier;
import com.zenrevan.plugin.corus.utils.FileUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class Configs {
    static Configs instance;

    /**
     * Lazily creates one instance on the first call and returns it afterwards; the static field is
     * assigned on each call but only changes the first time.
     */
    public static Configs getInstance() {
        return instance = instance == null ? new Configs() : instance;
    }

    public static final boolean PROD_MODE = true;
    public static final String HTML_STYLE = "html";
    public static final String TEXT_STYLE = "text";
    public static final String CODE_STYLE = "code";
    public static final String ONE_SHOT = "One-Shot";
    public static final String STREAM = "Stream";
    public static final String CODING_PANEL_NAME = "Coding";
    public static final String CHAT_PANEL_NAME = "Chat";
    public static final String CONFIG_PANEL_NAME = "Config";
    public static final String COMPLETION = "Completion";
    public static final String EXPLANATION = "Explanation";
    public static final String COMMENT = "Comment";
    public static final String TEST_CODE_GEN = "TestCodeGen";
    /**
     * Computed once, when the class is first loaded, from FileUtils.
     */
    public static final String CUSTOM_CONFIG_FILE = FileUtils.getConfigFilePath();
    public static final String CUSTOM_CONFIG_API_KEY = "api-key";
    public static final String CUSTOM_CONFIG_DEFAULT_TAB = "default-tab";
    public static final String CUSTOM_CONFIG_CHAT_TYPE = "chat-type";
    public static final String CUSTOM_CONFIG_AUTO_CODE = "auto-code-completion";
    public static final String CUSTOM_CONFIG_SPECIAL_EDITION = "special-edition";
    /**
     * The text block's placeholders are filled in order, giving an empty api-key, default-tab
     * Coding, chat-type One-Shot, auto-code-completion true and special-edition false.
     */
    public static final String CUSTOM_CONFIG_DEFAULT = """
    {
        "%s": "", "%s": "%s", "%s": "%s", "%s": true, "%s": false
    }""".formatted(CUSTOM_CONFIG_API_KEY, CUSTOM_CONFIG_DEFAULT_TAB, CODING_PANEL_NAME, CUSTOM_CONFIG_CHAT_TYPE, ONE_SHOT, CUSTOM_CONFIG_AUTO_CODE, CUSTOM_CONFIG_SPECIAL_EDITION);

    /**
     * Every URL below is built from this host: PROD_MODE picks the default, and the system
     * property corus.host points every endpoint elsewhere (such as a backend on this machine).
     */
    static final String host = System.getProperty("corus.host", PROD_MODE ? "https://prod-api.example" : "https://dev-app.example");
    static final String iamHost = host + "/api/corus/backend/dashboard/iam";
    public static final String AUTH_DEVICE_URL = iamHost + "/authDevice/";
    static final String backendHost = host + "/api/corus/backend";
    public static final String CODE_COMPLETION_URL = backendHost + "/completions";
    /**
     * Same path as CODE_COMPLETION_URL with the type=list query added.
     */
    public static final String COMPLETION_URL = backendHost + "/completions?type=list";
    public static final String EXPLANATION_URL = backendHost + "/explanation";
    public static final String COMMENT_URL = backendHost + "/comment";
    public static final String TEST_CODE_GEN_URL = backendHost + "/test";
    public static final String USER_RESPONSE_URL = backendHost + "/user/response";
    static final String chatHost = host + "/api/corus/backend/chat";
    public static final String CHAT_URL = chatHost + "/completions";
    public static final String TOPIC_URL = chatHost + "/topic";
    public static final String CHAT_ROLE_USER = "user";
    public static final String CHAT_ROLE_SYSTEM = "system";
    public static final int TOKEN_LENGTH = 1000;
    public static final int TIMER_DELAY = 2000;
    public static final int SPINNER_SPEED = 200;
    public static final String THEME_DARK = "dark";
    public static final String THEME_LIGHT = "light";
    public static final String TOOLWINDOW_ID = "Corus";
    public static final String WIDGET_ID = "CorusWidget";
    public static final String WIDGET_DISPLAY_NAME = "Corus";
    public static final String CLIENT_TYPE = "jetbrains";

    /**
     * Checks only for emptiness. An empty key shows a notice with the same text as
     * Messages.API_KEY_WRONG_MESSAGE and returns the empty string, so callers must handle an empty
     * result.
     */
    public String getUserKey() {
        if (!Globals.getInstance().apiKey.isEmpty()) {
            return Globals.getInstance().apiKey;
        } else {
            Notifier.showMessage(null, "`API Key`가 없거나 등록되지 않은 Key 입니다.\nCorus > Config 탭에서 `API Key`를 확인하시기 바랍니다.", true);
            return "";
        }
    }

    public List<String> getDeviceInfo(){
        String userIPAddress = "";
        String userHostName = "";
        // If the local host cannot be resolved, the stack trace is printed and both entries stay
        // empty strings; the returned list holds two elements, IP first and host name second.
        try {
            InetAddress address = InetAddress.getLocalHost();
            userIPAddress = address.getHostAddress();
            userHostName = address.getHostName();
        } catch (UnknownHostException e){
            e.printStackTrace();
        }
        return List.of(userIPAddress, userHostName);
    }
}
