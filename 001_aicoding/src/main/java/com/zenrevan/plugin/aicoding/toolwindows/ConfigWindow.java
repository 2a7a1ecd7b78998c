/*
 * Builds the plugin's settings form and keeps it in sync with the stored configuration file.
 * createMainPanel loads the saved CustomConfig, fills the combo boxes, lays out the form (several
 * rows only outside PROD_MODE), then copies the loaded values into the widgets. Change listeners
 * are attached afterwards. Each change runs saveCustomConfig, which copies every widget back into
 * the same customConfig, pushes it to the shared Globals through ConfigUtils.setGlobals and
 * rewrites the whole JSON file.
 */
package com.zenrevan.plugin.aicoding.toolwindows;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.CustomConfig;
import com.zenrevan.plugin.aicoding.utils.ConfigUtils;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ConfigWindow {
    final JBTextField apiKeyTextField = new JBTextField();

    final String AUTO_CODE_COMPLETION = "코드자동추천 허용";
    public final JBCheckBox autoCodeCompletionCheckBox = new JBCheckBox(AUTO_CODE_COMPLETION);

    final String RAG_MODE = "RAG 사용";
    public final JBCheckBox ragCheckBox = new JBCheckBox(RAG_MODE);

    final ComboBox autoCodeDelayComboBox = new ComboBox();

    final String CODE_UPLOAD = "Chat 코드 업로드 허용";
    final JBCheckBox codeUploadCheckBox = new JBCheckBox(CODE_UPLOAD);

    final ComboBox defaultTabComboBox = new ComboBox();
    final ComboBox chatStyleComboBox = new ComboBox();
    final ComboBox editionComboBox = new ComboBox();

    final String BASIC = "기본";
    final String TERI = "알파";
    final String JADEN = "베타";

    final String BLANK = " ";
    /**
     * Holds defaults until createMainPanel replaces it with the loaded config; getDefaultTab and
     * every save read and mutate this one instance.
     */
    CustomConfig customConfig = new CustomConfig();
    public final FormBuilder mainPanelBuilder = FormBuilder.createFormBuilder();

    /**
     * Before createMainPanel has run, this reports the default CustomConfig's tab, not the saved
     * one.
     */
    public String getDefaultTab() {
        return customConfig.mode().getDefaultTab();
    }

    public JPanel createMainPanel() {
        customConfig = ConfigUtils.loadCustomConfig();

        defaultTabComboBox.addItem("Coding");
        defaultTabComboBox.addItem("Chat");

        chatStyleComboBox.addItem("One-Shot");
        chatStyleComboBox.addItem("Stream");

        editionComboBox.addItem(BASIC);
        editionComboBox.addItem(TERI);
        editionComboBox.addItem(JADEN);

        // The delay choices are Integer objects 1 to 10, so loading and saving compare and cast
        // them as Integer; a stored delay outside this range leaves the first entry, 1, selected.
        for (int i = 1; i <= 10; i++) {
            autoCodeDelayComboBox.addItem(i);
        }

        JLabel githubLink = new JLabel("<html>&nbsp;&nbsp;Q&A or Bug report : <a href=''>github</a></html>");
        githubLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        githubLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                HttpUtils.browser("https://issues.example/new/choose");
            }
        });

        JLabel emailLink = new JLabel("<html>&nbsp;&nbsp;email : <a href=''>help@plugin.example</a></html>");
        emailLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        emailLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                HttpUtils.browser("mailto:help@plugin.example");
            }
        });


        mainPanelBuilder.addLabeledComponent(BLANK + "API Key 입력", apiKeyTextField, 1, false);

        // Only the scheme and host of the configured address are shown, so any port or path is
        // dropped, and an address that fails to parse leaves the brackets empty.
        String addr = "";
        try {
            URL url = new URL(Configs.getHost());
            addr = url.getProtocol() + "://" + url.getHost();
        } catch (Exception e) {
            addr = "";
        }
        mainPanelBuilder.addTooltip("주의! 사용중인 호스트는 [%s]입니다.".formatted(addr));

        // In production these rows are hidden, but their combo boxes are still filled, loaded and
        // written back on each save, so their stored values are preserved.
        if (!Configs.PROD_MODE) {
            mainPanelBuilder.addSeparator();
            mainPanelBuilder.addLabeledComponent(BLANK + "디폴트 탭 선택", defaultTabComboBox, 1);
        }

        if (!Configs.PROD_MODE) {
            mainPanelBuilder.addSeparator();
            mainPanelBuilder.addLabeledComponent(BLANK + "Chat 스타일 선택", chatStyleComboBox, 1);
        }

        mainPanelBuilder.addSeparator();
        mainPanelBuilder.addComponent(autoCodeCompletionCheckBox, 1);
        mainPanelBuilder.addSeparator();
        mainPanelBuilder.addComponent(ragCheckBox, 1);
        mainPanelBuilder.addSeparator();
        mainPanelBuilder.addLabeledComponent(BLANK + "코드 추천 대기 시간 선택", autoCodeDelayComboBox, 1);

        if (!Configs.PROD_MODE) {
            mainPanelBuilder.addSeparator();
            mainPanelBuilder.addLabeledComponent(BLANK + "에디션 선택", editionComboBox, 1);
        }

        if (!Configs.PROD_MODE) {
            mainPanelBuilder.addSeparator();
            mainPanelBuilder.addComponent(codeUploadCheckBox, 1);
        }

        mainPanelBuilder.addSeparator();
        mainPanelBuilder.addComponent(new JLabel(BLANK + "Help"));
        mainPanelBuilder.addComponent(githubLink);
        mainPanelBuilder.addComponent(emailLink);
        mainPanelBuilder.addComponentFillVertically(new JPanel(), 0);

        // Load settings
        apiKeyTextField.setText(customConfig.mode().getApikey());
        defaultTabComboBox.setSelectedItem(customConfig.mode().getDefaultTab());
        chatStyleComboBox.setSelectedItem(customConfig.mode().getChatType());
        autoCodeCompletionCheckBox.setSelected(customConfig.mode().isAutoCodeCompletion());
        ragCheckBox.setSelected(customConfig.mode().isRagMode());
        autoCodeDelayComboBox.setSelectedItem(customConfig.mode().getAutoCodeDelayTime());
        // Stored edition names map to display labels: "Alpha" selects TERI, "Beta" selects JADEN,
        // and any other value, including "Basic", selects BASIC; saveCustomConfig applies the
        // reverse mapping.
        switch (customConfig.mode().getSpecialEdition()) {
            case "Alpha" -> editionComboBox.setSelectedItem(TERI);
            case "Beta" -> editionComboBox.setSelectedItem(JADEN);
            default -> editionComboBox.setSelectedItem(BASIC);
        }
        codeUploadCheckBox.setSelected(customConfig.mode().isChatCodeUpload());

        // Every listener calls the same saveCustomConfig, so even one keystroke in the API key
        // field rewrites the whole file.
        SwingUtilities.invokeLater(() -> {
            // Save on every change
            apiKeyTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    saveCustomConfig();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    saveCustomConfig();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    saveCustomConfig();
                }
            });

            // A combo change fires a deselect event and then a select event, so it can save twice;
            // both writes carry the same full state.
            defaultTabComboBox.addItemListener(e -> saveCustomConfig());
            chatStyleComboBox.addItemListener(e -> saveCustomConfig());
            editionComboBox.addItemListener(e -> saveCustomConfig());
            autoCodeCompletionCheckBox.addItemListener(e -> saveCustomConfig());
            ragCheckBox.addItemListener(e -> saveCustomConfig());
            autoCodeDelayComboBox.addItemListener(e -> saveCustomConfig());
            codeUploadCheckBox.addItemListener(e -> saveCustomConfig());

        });

        return mainPanelBuilder.getPanel();
    }

    /**
     * Each save rebuilds the whole mode section from current widget state, not just the changed
     * field, and updates globals before touching disk, so a failed write still leaves the running
     * plugin using the new values.
     */
    private void saveCustomConfig() {
        try {
            customConfig.mode().setApikey(apiKeyTextField.getText());
            // The combos are filled before any save can run and the first added item becomes
            // selected, so each one has a selection here.
            customConfig.mode().setDefaultTab(Objects.requireNonNull(defaultTabComboBox.getSelectedItem()).toString());
            customConfig.mode().setChatType(Objects.requireNonNull(chatStyleComboBox.getSelectedItem()).toString());
            customConfig.mode().setAutoCodeCompletion(autoCodeCompletionCheckBox.isSelected());
            customConfig.mode().setRagMode(ragCheckBox.isSelected());
            customConfig.mode().setAutoCodeDelayTime((Integer) Objects.requireNonNull(autoCodeDelayComboBox.getSelectedItem()));
            // Display label back to stored name: TERI saves "Alpha", JADEN saves "Beta", and BASIC
            // falls to the default branch and saves "Basic".
            switch (Objects.requireNonNull(editionComboBox.getSelectedItem()).toString()) {
                case TERI -> customConfig.mode().setSpecialEdition("Alpha");
                case JADEN -> customConfig.mode().setSpecialEdition("Beta");
                default -> customConfig.mode().setSpecialEdition("Basic");
            }
            customConfig.mode().setChatCodeUpload(codeUploadCheckBox.isSelected());
            ConfigUtils.setGlobals(customConfig);

            // FileWriter truncates the file, so the JSON replaces its previous contents entirely;
            // this is the same file ConfigUtils.loadCustomConfig reads back.
            FileWriter fileWriter = new FileWriter(Configs.CUSTOM_CONFIG_FILE);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(customConfig.toJSONString());
            bufferedWriter.close();
        } catch (IOException e) {
            // Only I/O failures are caught; they are reported asynchronously with the stack trace,
            // while the in-memory and global settings keep the new values.
            HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
        }
    }
}
