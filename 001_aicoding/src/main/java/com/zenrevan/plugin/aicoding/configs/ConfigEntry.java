/*
 * One saved settings profile: host, API key, default tab, chat type, completion, RAG and upload
 * switches, auto-completion delay and edition. Its JavaBean getters let Jackson serialize it.
 * toJSONString renders the profile as indented JSON so CustomConfig can embed it.
 */
package com.zenrevan.plugin.aicoding.configs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;

import java.util.Arrays;

public class ConfigEntry {
    String host = "";
    String apikey = "";
    String defaultTab = "";
    String chatType = "";
    boolean autoCodeCompletion = true;
    boolean ragMode = false;
    /**
     * The delay is in seconds and defaults to the shared TIMER_DELAY.
     */
    int autoCodeDelayTime = Configs.TIMER_DELAY;
    String specialEdition = "";
    boolean chatCodeUpload = false;
    boolean preReleaseVersion = false;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getDefaultTab() {
        return defaultTab;
    }

    public void setDefaultTab(String defaultTab) {
        this.defaultTab = defaultTab;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public boolean isAutoCodeCompletion() {
        return autoCodeCompletion;
    }

    public void setAutoCodeCompletion(boolean autoCodeCompletion) {
        this.autoCodeCompletion = autoCodeCompletion;
    }

    public boolean isRagMode() {
        return ragMode;
    }

    public void setRagMode(boolean mode) {
        this.ragMode = mode;
    }

    public int getAutoCodeDelayTime() {
        return autoCodeDelayTime;
    }

    public void setAutoCodeDelayTime(int delayTime) {
        this.autoCodeDelayTime = delayTime;
    }

    public String getSpecialEdition() {
        return specialEdition;
    }

    public void setSpecialEdition(String specialEdition) {
        this.specialEdition = specialEdition;
    }

    public boolean isChatCodeUpload() {
        return chatCodeUpload;
    }

    public void setChatCodeUpload(boolean chatCodeUpload) {
        this.chatCodeUpload = chatCodeUpload;
    }

    /**
     * This value has a getter but no setter here.
     */
    public boolean isPreReleaseVersion() {
        return preReleaseVersion;
    }

    /**
     * Jackson takes properties from the public getters, so JSON keys follow their names, such as
     * apikey and ragMode. If serialization throws, the stack trace is sent asynchronously to the
     * error-logging endpoint and an empty string is returned.
     */
    public String toJSONString() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        String json = "";
        try {
            json = objectMapper.writeValueAsString(this);
        } catch (Exception e) {
            HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
        }
        return json;
    }
}
