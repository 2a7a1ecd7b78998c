/*
 * Process-wide mutable state for the plugin: project, host, API key and token, edition, theme and
 * font, auto-completion settings, and idle, processing and health flags. Some getters call
 * ConfigUtils.loadCustomConfig first, so values are read after the saved config is applied.
 * Construction starts a repeating health check whose result updates isHealthy and the status bar
 * widget. Single-slot listeners and the widget are notified when the edition, auto-completion or
 * processing state changes.
 */
package com.zenrevan.plugin.aicoding.configs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.zenrevan.plugin.aicoding.response.HealthLiveResponse;
import com.zenrevan.plugin.aicoding.toolwindows.AICodingWindow;
import com.zenrevan.plugin.aicoding.utils.ConfigUtils;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;
import com.zenrevan.plugin.aicoding.utils.UIUtils;
import com.zenrevan.plugin.aicoding.widgets.AICodingStatusBarWidget;

import java.awt.Font;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

public class Globals {
    private static Globals instance;

    /**
     * Field initializers run before this body, so the first health check sees every default. The
     * Swing Timer then repeats the check every 10000 ms, each run queued onto the event thread
     * through invokeLater.
     */
    public Globals() {
        checkHealthy();
        Timer timer = new Timer(10000, e -> {
            ApplicationManager.getApplication().invokeLater(() -> {
                checkHealthy();
            });
        });
        timer.setRepeats(true);
        timer.start();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized Globals getInstance(){
        instance = (instance == null) ? new Globals() : instance;
        return instance;
    }

    public Project project;
    public void setProject(@NotNull Project project) {
        this.project = project;
    }

    public String hostAddr  = "";
    /**
     * Trims whitespace and drops one trailing slash: " h/api/ " becomes "h/api", while "h/api//"
     * keeps one slash.
     */
    public void setHostAddr(String addr) {
        addr = addr.trim();
        this.hostAddr = addr;
        if (addr.endsWith("/")) this.hostAddr = addr.substring(0, addr.length() - 1);
    }

    public boolean isConfigLoaded  = false;
    public void setConfigStatus(boolean status) { this.isConfigLoaded = status; }

    public boolean preReleaseVersion  = !Configs.PROD_MODE;
    /**
     * Loads the config first when it is not yet loaded, so the saved setting can take effect over
     * the default, which is true only outside production mode.
     */
    public boolean getPreReleaseVersion() {
        if (!isConfigLoaded) ConfigUtils.loadCustomConfig();
        return this.preReleaseVersion;
    }
    public void setPreReleaseVersion(boolean mode) { this.preReleaseVersion = mode; }


    public String specialEdition = Configs.DEFAULT_EDITION;
    public EditionChangeListener editionChangeListener;
    public void setSpecialEdition(String edition) {
        // Every config save sets the edition again; only a change reaches the listener.
        boolean changed = !Objects.equals(this.specialEdition, edition);
        this.specialEdition = edition;
        if (editionChangeListener != null && changed) {
            editionChangeListener.valueChanged(this.specialEdition);
        }
    }

    /**
     * Replaces any previously added listener; only one is kept, as with addValueChangeListener.
     */
    public void addEditionChangeListener(EditionChangeListener listener) {
        this.editionChangeListener = listener;
    }

    public boolean codeUpload  = false;
    public void setCodeUpload(boolean check) { this.codeUpload = check; }

    public String apiKey  = "";

    /**
     * In production mode, an empty key triggers a config load before returning, so callers can
     * still receive "" if no key is saved.
     */
    public String getApiKey() {
        if ((Configs.PROD_MODE) && (apiKey.isEmpty())) ConfigUtils.loadCustomConfig();
        return apiKey;
    }

    public void setApiKey(String apiKey) { this.apiKey = apiKey; }

    private String accessToken  = "";
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public String theme = Configs.THEME_DARK;
    public void setTheme() { theme = UIUtils.isDarkTheme() ? Configs.THEME_DARK : Configs.THEME_LIGHT; }

    public int fontSize  = 10;
    /**
     * Adds a signed delta instead of setting an absolute size, and never drops below 1: from 10,
     * -3 gives 7 and -12 gives 1.
     */
    public void setFontSize(int size) { this.fontSize = Math.max(this.fontSize + size, 1); }
    public Font font = new Font("Arial", Font.PLAIN, fontSize);

    private String chatMode  = "";

    public String getChatMode() { return chatMode; }

    public void setChatMode(String mode) { chatMode = mode; }

    private int autoCodeTimeDelay = Configs.TIMER_DELAY;
    /**
     * The delay is stored in seconds and returned in milliseconds: the default 2 gives 2000.
     */
    public int getAutoCodeTimeDelay() { return autoCodeTimeDelay * 1000; }

    public void setAutoCodeTimeDelay(int timeDelay) {
        autoCodeTimeDelay = timeDelay;
    }

    public boolean ragMode  = false;
    public void setRagMode(boolean mode) { this.ragMode = mode; }

    public boolean autoCodeCompletion  = true;

    public ValueChangeListener listener;

    public void setAutoCodeCompletionToggle() {
        setAutoCodeCompletion(!this.autoCodeCompletion);
    }

    /**
     * Changing the setting either way also clears the processing flag and refreshes the widget
     * icon. It then notifies the listener and syncs the config window's checkbox if the tool
     * window exists.
     */
    public void setAutoCodeCompletion(boolean mode) {
        this.autoCodeCompletion = mode;
        setProcessingOff();

        if (listener != null) {
            listener.valueChanged(this.autoCodeCompletion);
        }
        AICodingWindow aiCodingWindow = AICodingWindow.getInstance();
        if (aiCodingWindow != null) aiCodingWindow.configWindow.autoCodeCompletionCheckBox.setSelected(this.autoCodeCompletion);
    }

    public void addValueChangeListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    public boolean isIdle  = true;

    public void setBusy() { this.isIdle = false; }
    public void setIdle() { this.isIdle = true; }

    public boolean isHealthy  = true;

    public void setHealthy(boolean status) {
        this.isHealthy = status;
    }

    /**
     * The callback runs only when the health request completes. A response that fails to parse
     * counts as unhealthy. The finally block always stores the status and refreshes the widget
     * icon if a widget is registered.
     */
    private void checkHealthy() {
        CompletableFuture<String> futureResponse = HttpUtils.healthCheckAsync();
        futureResponse.thenAccept(response -> {
            boolean status = true;
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                HealthLiveResponse healthLiveResponse = objectMapper.readValue(response, HealthLiveResponse.class);
                status = healthLiveResponse.isHealthy();
            } catch (Exception e) {
                status = false;
            } finally {
                setHealthy(status);
                if (widget != null) {
                    widget.updateIcon();
                }
            }
        });
    }

    public boolean isProcessing  = false;

    public AICodingStatusBarWidget widget;

    public void setProcessingOn() {
        this.isProcessing = true;
        if (widget != null) widget.updateIcon();
    }
    public void setProcessingOff() {
        this.isProcessing = false;
        if (widget != null) widget.updateIcon();
    }


    /**
     * The spinner shows only while a request is processing and auto completion is enabled.
     */
    public boolean spinnerOn() {
        return this.isProcessing && this.autoCodeCompletion;
    }

    public void setAICodingStatusBarWidget(AICodingStatusBarWidget widget) {
        this.widget = widget;
    }

    public interface ValueChangeListener {
        void valueChanged(boolean value);
    }

    public interface EditionChangeListener {
        void valueChanged(String value);
    }
}
