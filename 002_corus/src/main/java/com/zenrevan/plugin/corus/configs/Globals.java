/*
 * Process-wide mutable state shared by the actions and UI: API key, access token, theme, font
 * size, chat mode, the edition and auto-completion flags, and the processing flag behind the
 * status bar spinner. Each flag setter stores the value and then informs at most one registered
 * listener. Setting auto-completion or processing also refreshes the status bar widget, so
 * setCorusStatusBarWidget must be called before those setters.
 */
package com.zenrevan.plugin.corus.configs;

import com.zenrevan.plugin.corus.notifications.Notifier;
import com.zenrevan.plugin.corus.utils.UIUtils;
import com.zenrevan.plugin.corus.widgets.CorusStatusBarWidget;

import java.awt.Font;

public class Globals {
    private static Globals instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static Globals getInstance() {
        return instance = instance == null ? new Globals() : instance;
    }

    public interface EditionChangeListener{
        void valueChanged(boolean specialEdition);
    }
    public boolean specialEdition = false;
    public EditionChangeListener editionChangeListener;
    public void setSpecialEdition(boolean check) {
        boolean changed = specialEdition != check;
        specialEdition = check;

        // Every save of the config sets the edition again; only a change is told to the listener.
        if (editionChangeListener != null && changed) {
            editionChangeListener.valueChanged(specialEdition);
        }
    }
    /**
     * Replaces rather than adds: only the last registered listener is kept.
     */
    public void addEditionChangeListener(EditionChangeListener listener){
        this.editionChangeListener = listener;
    }

    public String apiKey = "";
    public void setApiKey(String apiKey){
        this.apiKey = apiKey;
    }

    private String accessToken = "";
    public String getAccessToken() {
        return accessToken;
    }
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String theme = Configs.THEME_DARK;
    public void setTheme(){
        this.theme = UIUtils.isDarkTheme() ? Configs.THEME_DARK : Configs.THEME_LIGHT;
    }
    public int fontSize = 10;
    public void setFontSize(int size){
        // Adds a delta rather than setting a size, floored at 1: starting from 10, a delta of -4
        // gives 6 and a delta of -12 gives 1.
        this.fontSize = Math.max(fontSize + size, 1);
    }
    /**
     * Built from the fontSize value at construction, which is 10.
     */
    public Font font = new Font("Arial", Font.PLAIN, fontSize);
    private String chatMode = "";
    public String getChatMode() {
        return chatMode;
    }
    public void setChatMode(String mode){this.chatMode = mode;}

    public boolean autoCodeCompletion = true;
    public interface ValueChangeListener{
        void valueChanged(boolean autoCodeCompletion);
    }
    public ValueChangeListener listener;
    public void setAutoCodeCompletion(boolean mode){
        this.autoCodeCompletion = mode;
        widget.updateIcon();

        if (listener != null) {
            listener.valueChanged(autoCodeCompletion);
        }
        // The on/off notice is shown only when PROD_MODE is false.
        if (!Configs.PROD_MODE) {
            Notifier.showMessage(null, autoCodeCompletion ? Messages.AUTO_CODE_RECOMMENDATION_ON_MESSAGE : Messages.AUTO_CODE_RECOMMENDATION_OFF_MESSAGE, true);
        }
    }

    public void setAutoCodeCompletionToggle() {
        this.autoCodeCompletion = !autoCodeCompletion;
        // Turning completion back on clears isProcessing, so spinnerOn starts out false.
        if (autoCodeCompletion) {
            isProcessing = false;
        }
        widget.updateIcon();

        if (listener != null) {
            listener.valueChanged(autoCodeCompletion);
        }
    }
    /**
     * As with the edition listener, a later call replaces the earlier one.
     */
    public void addValueChangeListener(ValueChangeListener listener){
        this.listener = listener;
    }

    public boolean isProcessing = false;
    public CorusStatusBarWidget widget;
    public void setProcessingOn() {
        isProcessing = true;
        widget.updateIcon();
    }
    public void setProcessingOff() {
        isProcessing = false;
        widget.updateIcon();
    }
    /**
     * The spinner shows only while processing is on and auto-completion is on; switching
     * completion off hides it without clearing isProcessing.
     */
    public boolean spinnerOn(){return isProcessing && autoCodeCompletion;}
    public void setCorusStatusBarWidget(CorusStatusBarWidget widget) {
        this.widget = widget;
    }
}
