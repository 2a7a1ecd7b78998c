/*
 * Reads the saved settings file into a CustomConfig and copies its mode section into the
 * process-wide Globals singleton, which other code reads at run time.
 */
package com.zenrevan.plugin.aicoding.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.CustomConfig;
import com.zenrevan.plugin.aicoding.configs.Globals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ConfigUtils {
    static Globals globals = Globals.getInstance();

    /**
     * Returns a default CustomConfig when the file is absent or cannot be parsed; Globals is
     * updated only after a successful read, so on those paths it keeps whatever it already held.
     */
    public static CustomConfig loadCustomConfig() {
        CustomConfig customConfig = new CustomConfig();

        File file = new File(Configs.CUSTOM_CONFIG_FILE);
        try {
            if(file.exists()){
                ObjectMapper objectMapper = new ObjectMapper();
                customConfig = objectMapper.readValue(file, CustomConfig.class);
                setGlobals(customConfig);
            }
        } catch (IOException e) {
            HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
        }

        return customConfig;
    }

    public static void setGlobals(CustomConfig customConfig) {
        // An empty saved host falls back to Configs.host().
        globals.setHostAddr(customConfig.mode().getHost().isEmpty() ? Configs.host() : customConfig.mode().getHost());
        globals.setApiKey(customConfig.mode().getApikey());
        globals.setChatMode(customConfig.mode().getChatType());
        globals.setAutoCodeCompletion(customConfig.mode().isAutoCodeCompletion());
        globals.setRagMode(customConfig.mode().isRagMode());
        globals.setAutoCodeTimeDelay(customConfig.mode().getAutoCodeDelayTime());
        globals.setSpecialEdition(customConfig.mode().getSpecialEdition());
        globals.setCodeUpload(customConfig.mode().isChatCodeUpload());
        globals.setPreReleaseVersion(customConfig.mode().isPreReleaseVersion());
        // Marks that a configuration has been applied at least once.
        globals.setConfigStatus(true);
    }
}
