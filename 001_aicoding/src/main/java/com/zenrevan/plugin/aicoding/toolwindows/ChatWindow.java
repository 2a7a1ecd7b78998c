/*
 * Builds the chat tool window: an HTML conversation pane over an input area with submit, clear and
 * history controls. Each submitted message becomes a user card plus an animated placeholder card,
 * and then a chat request is posted asynchronously, carrying the current file name and editor text
 * when code upload is on. The reply, parsed either as a series of data chunks or as one JSON
 * object depending on chat mode, overwrites the placeholder. Cards live as rendered HTML strings
 * in msgList, and every change re-renders the whole pane from that list and scrolls to the bottom.
 */
package com.zenrevan.plugin.aicoding.toolwindows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextArea;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.configs.Messages;
import com.zenrevan.plugin.aicoding.dialogs.ChatHistoryPopup;
import com.zenrevan.plugin.aicoding.request.ChatCompletionRequest;
import com.zenrevan.plugin.aicoding.response.ChatResponse;
import com.zenrevan.plugin.aicoding.response.ChoiceItem;
import com.zenrevan.plugin.aicoding.response.Message;
import com.zenrevan.plugin.aicoding.utils.FileUtils;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;
import com.zenrevan.plugin.aicoding.utils.StringUtils;
import com.zenrevan.plugin.aicoding.utils.UIUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;

public class ChatWindow {

    /**
     * Sent with every request; replaced with a fresh id in createMainPanel and each time the cards
     * are cleared.
     */
    String convId = "";

    JPanel mainPanel = new JPanel(new BorderLayout());
    JEditorPane convPanel;
    JBScrollPane convScrollPane;
    JBTextArea inputTextArea;

    Globals globals = Globals.getInstance();

    /**
     * One rendered HTML string per card, in display order; the indexes passed to modifyCard are
     * positions in this list.
     */
    List<String> msgList = new ArrayList<>();

    /**
     * Dot counter shared by all animations and never reset, so a new placeholder resumes the cycle
     * where the previous one stopped.
     */
    int repeatCount = 0;

    Timer animationTimer;

    /**
     * Adds a placeholder card that later modifyCard calls overwrite, so the reply replaces the
     * dots in place. The timer of an earlier message still waiting is stopped first, so only the
     * last card animates.
     */
    private void startAnimation() {
        stopAnimation();
        String dot = ".";
        createCard(dot, "system"); // Initial state

        // Gradually add dots
        animationTimer = new Timer(200, e -> {
            // From 0 this yields (0+1)%10+1 = 2, then 4, 6, 8, 10, and from 10 it gives
            // (10+1)%10+1 = 2 again, so the card cycles through 2 to 10 dots in even steps every
            // 200 ms on the Swing event thread.
            repeatCount = (repeatCount + 1) % 10 + 1;
            modifyCard(msgList.size() - 1, dot.repeat(repeatCount), "system");
        });
        animationTimer.start();
    }

    private void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.stop();
        }
    }

    public JPanel createMainPanel() {

        globals.setTheme();

        inputTextArea = new JBTextArea(5, 30);
        JScrollPane inputScrollPane = new JBScrollPane(inputTextArea);
        JPanel inputPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        JButton submitButton = new JButton("Submit");

        inputScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        inputTextArea.setLineWrap(true);



        inputTextArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Shift+Enter rebuilds the text with a newline at the caret and moves the caret
                // past it; plain Enter is consumed and routed through the submit button, so both
                // the key and the button run submitAction.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isShiftDown()) {
                    int caretPosition = inputTextArea.getCaretPosition();
                    String text = inputTextArea.getText();
                    String newText = text.substring(0, caretPosition) + "\n" + text.substring(caretPosition);
                    inputTextArea.setText(newText);
                    inputTextArea.setCaretPosition(caretPosition + 1);
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown()) {
                    e.consume(); // Prevent newline from being added
                    submitButton.doClick(); // Trigger submit button click
                }
            }
        });

        ActionListener submitAction = e -> {
            String input = inputTextArea.getText();
            // Only the exact empty string is skipped; whitespace-only input is still sent.
            if (!input.isEmpty()) {
                createCard(input, "user");
                inputTextArea.setText("");
                // The animation card comes after the user card, and the reply overwrites that
                // card, even when later messages have added cards below it.
                startAnimation();
                // Captured now because the placeholder is the last card at this moment; cards that
                // later submissions append below it leave this index in place.
                int replyCard = msgList.size() - 1;

                // Queued to run later on the Swing event thread, after this handler has shown the
                // user card and placeholder; the editor text is also read from inside this task.
                EventQueue.invokeLater(() -> {
                    ChatCompletionRequest.Message reqMessage = new ChatCompletionRequest.Message("user", input);

                    // With code upload off, empty strings go in place of both the file name and
                    // the editor text.
                    String fileName = globals.codeUpload ? FileUtils.getFileName() : "";
                    String code = globals.codeUpload ? getCodes() : "";
                    // Exact, case-sensitive match on "Stream"; any other mode takes the
                    // single-JSON branch with the stream flag false.
                    if (globals.getChatMode().equals("Stream")) {
                        ChatCompletionRequest request = new ChatCompletionRequest(List.of(reqMessage), convId, true, fileName, code);
                        CompletableFuture<String> futureResponse = HttpUtils.postChatAsync(request);

                        // The reply is handled on the UI thread, where the animation ticks.
                        futureResponse.thenAcceptAsync(response -> {

                            // The callback runs only if the future completes normally; it stops
                            // the dots before any reply text is written.
                            stopAnimation();
                            String resMessage;
                            // Splitting on "data: " leaves any text before the first marker in
                            // element 0, which the loop skips by starting at 1; with no marker at
                            // all the loop never runs and the card keeps its last dots.
                            String[] dataList = response.split("data: ");
                            ObjectMapper objectMapper = new ObjectMapper();

                            // Each chunk's delta text is appended to this prefix, so chunks "He"
                            // and "llo" show "[stream]Hello".
                            String content = "[stream]";

                            for (int i = 1; i < dataList.length; i++) {
                                try {

                                    // ISO-8859-1 turns each char into one byte, so the chunk
                                    // reaches Jackson as raw bytes that it decodes itself (UTF-8
                                    // unless it detects otherwise); if the body was read as
                                    // ISO-8859-1, this restores its original bytes.
                                    byte[] contentBytes = dataList[i].getBytes(StandardCharsets.ISO_8859_1);
                                    ChatResponse chatResponse = objectMapper.readValue(contentBytes, ChatResponse.class);
                                    // A null reply, an empty choices list or a chunk without delta
                                    // throws here and lands in the catch.
                                    resMessage = Objects.requireNonNull(chatResponse)
                                        .getChoices().get(0).getDelta().getContent();
                                    // A delta with null content adds nothing and skips the redraw.
                                    if (resMessage != null) {
                                        content += resMessage;
                                        modifyCard(replyCard, content, "system");
                                    }
                                }
                                catch (Exception ex){
                                    // The first chunk that fails logs its stack trace, replaces
                                    // the whole partial reply with the error message and returns,
                                    // so later chunks are ignored.
                                    HttpUtils.postErrorLoggingAsync(Arrays.toString(ex.getStackTrace()));
                                    modifyCard(replyCard, Messages.SYSTEM_ERROR_MESSAGE(), "system");
                                    return;
                                }
                            }
                        }, SwingUtilities::invokeLater);
                    }
                    else {
                        // Same request as the stream branch but with the stream flag false; the
                        // whole reply is read as one JSON object.
                        ChatCompletionRequest request = new ChatCompletionRequest(List.of(reqMessage), convId, false, fileName, code);
                        CompletableFuture<String> futureResponse = HttpUtils.postChatAsync(request);

                        futureResponse.thenAcceptAsync(response -> {
                            stopAnimation();
                            ObjectMapper objectMapper = new ObjectMapper();
                            try {
                                ChatResponse chatResponse = objectMapper.readValue(response, ChatResponse.class);
                                // A null message or an empty choices list throws and is caught
                                // below, so the error text replaces the dots.
                                Message resMessage = Objects.requireNonNull(chatResponse)
                                        .getChoices().get(0).getMessage();
                                modifyCard(replyCard, resMessage.getContent(), "system");
                            } catch (Exception ex) {
                                HttpUtils.postErrorLoggingAsync(Arrays.toString(ex.getStackTrace()));
                                modifyCard(replyCard, Messages.SYSTEM_ERROR_MESSAGE(), "system");
                            }
                        }, SwingUtilities::invokeLater);
                    }
                });

            }
        };

        submitButton.addActionListener(submitAction);
        // buttonPanel keeps JPanel's default FlowLayout, which ignores BorderLayout constraints,
        // so the button and the two links sit left to right in the order added.
        buttonPanel.add(submitButton, BorderLayout.CENTER);


        JLabel clearAllLink = new JLabel("Clear All");
        clearAllLink.setForeground(JBColor.BLUE);
        clearAllLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        clearAllLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                clearAllCards();
            }
        });

        JPanel linkPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        linkPanel.add(clearAllLink);
        buttonPanel.add(linkPanel, BorderLayout.EAST);
        // Changing edition clears the conversation the same way the Clear All link does, including
        // a new conversation id.
        globals.addEditionChangeListener(value -> clearAllCards());

        JLabel historyLink = new JLabel("Show history");
        historyLink.setForeground(JBColor.BLUE);
        historyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        historyLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                ChatHistoryPopup historyPopup = new ChatHistoryPopup();
                historyPopup.show();
            }
        });

        JPanel historyLinkPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        historyLinkPanel.add(historyLink);
        buttonPanel.add(historyLinkPanel, BorderLayout.EAST);


        // Created before the welcome card because createCard renders into this pane;
        // convScrollPane is assigned only later, and the scroll step in redrawPanel is queued, so
        // it finds convScrollPane set as long as this method finishes on the Swing thread before
        // that task runs.
        convPanel = UIUtils.getInstance().createJEditorPane();

        convId = StringUtils.generateConvID();
        createCard(Messages.WELCOME_MESSAGE(), "system");

        convPanel.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    // Activating a link copies its trimmed description, the href text, to the
                    // clipboard instead of opening it; any failure is only logged.
                    StringUtils.copy2Clipboard(e.getDescription().trim());
                }
                catch (Exception ex){
                    HttpUtils.postErrorLoggingAsync(Arrays.toString(ex.getStackTrace()));
                }
            }
        });



        convScrollPane = new JBScrollPane(convPanel);
        //add listener that handles splitter changes.
        convScrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                redrawPanel();
            }
        });

        inputPanel.add(inputScrollPane, BorderLayout.CENTER);
        inputPanel.add(buttonPanel, BorderLayout.SOUTH);

        mainPanel.add(convScrollPane, BorderLayout.CENTER);
        mainPanel.add(inputPanel, BorderLayout.SOUTH);

        return mainPanel;
    }


    // Function to create a new card with markdown content
    private void createCard(String content, String role) {
        // Every card change re-renders the whole list into one HTML document, so the cost of each
        // update grows with the number of cards.
        msgList.add(StringUtils.markdownRenderer(content, role));
        String htmlContent = StringUtils.makeHtmlContent(msgList);
        convPanel.setText(htmlContent);
        redrawPanel();
    }

    private void modifyCard(int index, String content, String role) {
        // Replaces the card at index; msgList must hold it, or this throws
        // IndexOutOfBoundsException.
        msgList.set(index, StringUtils.markdownRenderer(content, role));
        String htmlContent = StringUtils.makeHtmlContent(msgList);
        convPanel.setText(htmlContent);
        redrawPanel();
    }



    public void clearAllCards() {
        msgList.clear();
        // A new id makes later requests start a separate conversation, and the welcome card
        // becomes card 0 again.
        convId = StringUtils.generateConvID();
        createCard(Messages.WELCOME_MESSAGE(), "system");
    }

    private void redrawPanel() {
        mainPanel.revalidate();
        mainPanel.repaint();

        // Queued behind the current event so the scroll bar is read after the revalidation from
        // setText has had a chance to update its maximum; pinning the value to that maximum keeps
        // the newest card in view.
        SwingUtilities.invokeLater(() -> {
            JScrollBar scrollBar = convScrollPane.getVerticalScrollBar();
            scrollBar.setValue(scrollBar.getMaximum());
        });

    }

    private String getCodes() {
        // Reads the whole text of the editor selected in globals.project, not just a selection;
        // with no text editor open it returns an empty string.
        Editor editor = FileEditorManager.getInstance(globals.project).getSelectedTextEditor();
        if (editor != null) {
            // The range runs from 0 to the document length, so it covers every character, for
            // example 0 to 120 for a 120-character file.
            TextRange wholeRange = new TextRange(0, editor.getDocument().getTextLength());
            return editor.getDocument().getText(wholeRange);
        }
        return "";
    }

}
