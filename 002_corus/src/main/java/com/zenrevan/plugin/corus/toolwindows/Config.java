/*
 * Builds the settings form and keeps it in step with a JSON config file and the shared Globals.
 * loadCustomConfig starts from the built-in default JSON, overlays the saved file's fields, and
 * fills the widgets. Listeners are attached only afterwards, so loading does not write anything
 * back. From then on, every change copies all widgets into the node, pushes them into Globals, and
 * rewrites the whole file.
 */
package com.zenrevan.plugin.corus.toolwindows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.zenrevan.plugin.corus.configs.Configs;
import com.zenrevan.plugin.corus.configs.Globals;
import com.zenrevan.plugin.corus.notifications.Notifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Config {
    private final JBTextField apiKeyTextField = new JBTextField();
    private final JBCheckBox autoCodeCompletionCheckBox = new JBCheckBox("코드자동추천 허용");
    private final JBCheckBox enableSpecialEditionCheckBox = new JBCheckBox("Special Edition 사용");
    private final ComboBox defaultTabComboBox = new ComboBox();
    private final ComboBox chatStyleComboBox = new ComboBox();

    /**
     * The merged configuration. It is null until createMainPanel calls loadCustomConfig, so
     * getDefaultTab must not be called earlier.
     */
    ObjectNode customConfigNode;
    Globals globals = Globals.getInstance();

    public final FormBuilder mainPanelBuilder = FormBuilder.createFormBuilder();

    public String getDefaultTab() {
        return customConfigNode.get("default-tab").asText();
    }
    public JPanel createMainPanel() {
        mainPanelBuilder.addLabeledComponent(" API Key 입력", apiKeyTextField, 1, false);

        // Widgets hidden in PROD_MODE are still loaded and saved, so their stored values are kept
        // unchanged.
        if (!Configs.PROD_MODE) {
            mainPanelBuilder.addSeparator();
            mainPanelBuilder.addLabeledComponent(" 디폴트 탭 선택", defaultTabComboBox, 1);
        }
        if (!Configs.PROD_MODE) {
            mainPanelBuilder.addSeparator();
            mainPanelBuilder.addLabeledComponent(" Chat 스타일 선택", chatStyleComboBox, 1);
        }

        mainPanelBuilder.addSeparator();
        mainPanelBuilder.addComponent(autoCodeCompletionCheckBox, 1);

        if (!Configs.PROD_MODE) {
            mainPanelBuilder.addSeparator();
            mainPanelBuilder.addComponent(enableSpecialEditionCheckBox, 1);
        }

        mainPanelBuilder.addSeparator();
        // An empty filler panel takes the spare height, which keeps the fields at the top.
        mainPanelBuilder.addComponentFillVertically(new JPanel(), 0);

        loadCustomConfig();
        // The items are added after loading. If the stored value is not one of them,
        // setSelectedItem on a non-editable combo leaves the first added item selected.
        defaultTabComboBox.addItem("Coding");
        defaultTabComboBox.addItem("Chat");
        chatStyleComboBox.addItem("One-Shot");
        chatStyleComboBox.addItem("Stream");

        apiKeyTextField.setText(customConfigNode.get("api-key").asText());
        defaultTabComboBox.setSelectedItem(customConfigNode.get("default-tab").asText());
        chatStyleComboBox.setSelectedItem(customConfigNode.get("chat-type").asText());
        autoCodeCompletionCheckBox.setSelected(customConfigNode.get("auto-code-completion").asBoolean());
        enableSpecialEditionCheckBox.setSelected(customConfigNode.get("special-edition").asBoolean());

        // The listeners are registered in a later UI task, after the widgets hold the loaded
        // values, so filling them fires no saves.
        SwingUtilities.invokeLater(()-> {
            // Every inserted or removed character rewrites the whole file.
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

            // A combo change fires a deselect and a select event, so one change saves twice.
            defaultTabComboBox.addItemListener(e -> {
                saveCustomConfig();
            });
            chatStyleComboBox.addItemListener(e -> {
                saveCustomConfig();
            });
            enableSpecialEditionCheckBox.addItemListener(e -> {
                saveCustomConfig();
            });
            autoCodeCompletionCheckBox.addItemListener(e -> {
                saveCustomConfig();
            });
            // When Globals changes auto-completion elsewhere, the checkbox follows; if its state
            // changes, its listener also saves the file.
            globals.addValueChangeListener(autoCodeCompletionCheckBox::setSelected);
        });

        return mainPanelBuilder.getPanel();
    }

    /**
     * requireNonNull holds after createMainPanel, because adding the first item selects it in each
     * combo.
     */
    private void saveCustomConfig() {
        try {
            customConfigNode.put("api-key", apiKeyTextField.getText());
            customConfigNode.put("default-tab", Objects.requireNonNull(defaultTabComboBox.getSelectedItem()).toString());
            customConfigNode.put("chat-type", Objects.requireNonNull(chatStyleComboBox.getSelectedItem()).toString());
            customConfigNode.put("auto-code-completion", autoCodeCompletionCheckBox.isSelected());
            customConfigNode.put("special-edition", enableSpecialEditionCheckBox.isSelected());

            setGlobals();

            // FileWriter truncates the file on open; if this fails, the node and Globals already
            // hold the new values.
            FileWriter fileWriter = new FileWriter(Configs.CUSTOM_CONFIG_FILE);
            // The writer is closed even when write throws.
            try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                bufferedWriter.write(customConfigNode.toString());
            }
        } catch (IOException e) {
            Notifier.showMessage(null, e.getMessage(), false);
        }
    }

    /**
     * Keys missing from the file keep their defaults, and keys the defaults lack are still copied
     * in. For example, a file holding only chat-type leaves the other four settings at their
     * defaults.
     */
    private void loadCustomConfig() {
        File file = new File(Configs.CUSTOM_CONFIG_FILE);
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            customConfigNode = (ObjectNode) objectMapper.readTree(Configs.CUSTOM_CONFIG_DEFAULT);

            if (file.exists()) {
                // 파일 내용을 JsonNode로 읽어옴
                ObjectNode configNode = (ObjectNode) objectMapper.readTree(Files.readString(file.toPath()));
                Iterator<String> it = configNode.fieldNames();
                while (it.hasNext()) {
                    String key = it.next();
                    customConfigNode.put(key, configNode.get(key));
                }

                // Globals are set only when a file exists; otherwise they stay unchanged until the
                // first save.
                setGlobals();
            }
        } catch (IOException e) {
            Notifier.showMessage(null, e.getMessage(), false);
        }
    }

    /**
     * default-tab is not pushed into Globals; it is read through getDefaultTab instead.
     */
    private void setGlobals() {
        // 전역변수에 설정
        globals.setApiKey(customConfigNode.get("api-key").asText());
        globals.setChatMode(customConfigNode.get("chat-type").asText());
        globals.setAutoCodeCompletion(customConfigNode.get("auto-code-completion").asBoolean());
        globals.setSpecialEdition(customConfigNode.get("special-edition").asBoolean());
    }
}
