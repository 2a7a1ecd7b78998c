/*
 * Shows a dialog listing the descriptions of the user's chat topics, fetched from the backend. The
 * constructor builds the dialog once, and each show() call starts a new fetch. The reply is parsed
 * off the UI thread. The dialog's list is then replaced and the dialog shown on the UI thread, so
 * a second call reuses the same window with fresh rows.
 */
package com.zenrevan.plugin.aicoding.dialogs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ui.components.JBScrollPane;
import com.zenrevan.plugin.aicoding.configs.Messages;
import com.zenrevan.plugin.aicoding.response.TopicItem;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;

/**
 * <p>
 * 채팅 주제(대화 이력) 목록을 보여주는 팝업
 * </p>
 */
public class ChatHistoryPopup {
    private final ObjectMapper objectMapper = new ObjectMapper();
    final JDialog dialog = new JDialog();
    final JList<String> topicList = new JList<>();

    public ChatHistoryPopup() {
        dialog.setTitle("Chat History");
        dialog.add(new JBScrollPane(topicList));
        // The dialog is only sized here; it stays hidden until a reply has been turned into rows.
        dialog.setSize(400, 300);
    }

    /**
     * Asks the backend for the topics of this user and lists their descriptions. A reply that is
     * not a topic list shows the system error message.
     */
    public void show() {
        // The callback runs on whichever thread completes the request, so it only builds plain row
        // strings and leaves every Swing change to the invokeLater below.
        HttpUtils.getTopicAsync().thenAccept(response -> {
            List<String> rows = new ArrayList<>();
            try {
                JsonNode data = objectMapper.readTree(response).get("data");
                // The empty TypeReference takes List<TopicItem> from the assignment's target type.
                // A missing or malformed "data" node throws here or in the loop, and the catch
                // turns that into the error row.
                List<TopicItem> topics = objectMapper.convertValue(data, new TypeReference<>() {});
                for (TopicItem topic : topics) rows.add(topic.getDescription());
            } catch (Exception e) {
                // Only the stack trace is logged; the user sees one generic row instead of a
                // partial list.
                HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                rows.add(Messages.SYSTEM_ERROR_MESSAGE());
            }
            ApplicationManager.getApplication().invokeLater(() -> {
                topicList.setListData(rows.toArray(new String[0]));
                dialog.setVisible(true);
            });
        });
    }
}
