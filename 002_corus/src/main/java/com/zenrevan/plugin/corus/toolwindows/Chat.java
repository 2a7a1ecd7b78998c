package com.zenrevan.plugin.corus.toolwindows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextArea;
import com.zenrevan.plugin.corus.configs.Globals;
import com.zenrevan.plugin.corus.configs.Messages;
import com.zenrevan.plugin.corus.dialogs.ChatHistoryPopup;
import com.zenrevan.plugin.corus.notifications.Notifier;
import com.zenrevan.plugin.corus.request.ChatCompletionRequest;
import com.zenrevan.plugin.corus.response.ChatResponse;
import com.zenrevan.plugin.corus.response.Message;
import com.zenrevan.plugin.corus.utils.HttpUtils;
import com.zenrevan.plugin.corus.utils.StringUtils;
import com.zenrevan.plugin.corus.utils.UIUtils;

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

/**
 * Chat tool window: keeps rendered message cards in msgList and redraws the whole HTML page on
 * each change.
 */
public class Chat {

    /**
     * Conversation id sent with every request; replaced when the chat is cleared.
     */
    String convId = "";
    JPanel mainPanel = new JPanel(new BorderLayout());
    JEditorPane convPanel;
    JBScrollPane convScrollPane;
    JBTextArea inputTextArea;
    Globals globals = Globals.getInstance();
    /**
     * Rendered HTML for each card in order; modifyCard rewrites the entry at its index.
     */
    List<String> msgList = new ArrayList<>();
    /**
     * Current dot count of the waiting animation, kept between timer ticks.
     */
    int repeatCount = 0;
    Timer animationTimer;

    /**
     * Adds a placeholder card that modifyCard keeps overwriting until the reply arrives. The timer
     * of an earlier message still waiting is stopped first, so only the last card animates.
     */
    private void startAnimation() {
        stopAnimation();
        String dot = ".";
        createCard(dot, "system");
        animationTimer = new Timer(200, e -> {
            // Keeps the count in 1..10, e.g. 9 -> 10 % 10 + 1 = 1, so the dot row never grows
            // unbounded.
            repeatCount = (repeatCount + 1) % 10 + 1;
            modifyCard(msgList.size() - 1, dot.repeat(repeatCount), "system");
        });
        animationTimer.start();
    }

    /**
     * Safe to call before any animation has started, because the timer is checked for null.
     */
    private void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.stop();
        }
    }

    /**
     * Builds the whole tool window; the welcome card is created before convScrollPane exists, so
     * convPanel must be set first.
     */
    public JPanel createMainPanel() {
        globals.setTheme();


        // 멀티라인 입력 텍스트 영역 설정
        inputTextArea = new JBTextArea(5, 30); // 5줄, 30자 크기
        JScrollPane inputScrollPane = new JBScrollPane(inputTextArea);
        JPanel inputPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        JButton submitButton = new JButton("Submit");

        // Always show the vertical scroll bar
        inputScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        inputTextArea.setLineWrap(true);  // 텍스트가 자동으로 줄바꿈 되도록 설정

        // Enter와 Shift+Enter 키 동작 설정
        inputTextArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Shift+Enter inserts a newline manually because plain Enter is used for
                // submitting.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isShiftDown()) {
                    // Shift + Enter: 현재 커서 위치에 줄 바꿈 추가
                    int caretPosition = inputTextArea.getCaretPosition();
                    String text = inputTextArea.getText();
                    // Splits at the caret, e.g. "ab|c" at position 2 gives "ab\nc" with the caret
                    // at 3.
                    String newText = text.substring(0, caretPosition) + "\n" + text.substring(caretPosition);
                    inputTextArea.setText(newText);
                    inputTextArea.setCaretPosition(caretPosition + 1);  // 커서를 다음 줄로 이동
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown()) {
                    // Enter: 제출 버튼 클릭
                    e.consume();  // Enter 키의 기본 동작 방지
                    submitButton.doClick();
                }
            }
        });


        // Empty input is ignored; whitespace-only input is still sent.
        ActionListener submitAction = e -> {
            String input = inputTextArea.getText();
            if (!input.isEmpty()) {
                createCard(input, "user");
                inputTextArea.setText("");

                // The animation card becomes the last card, and the reply replaces that card rather
                // than adding a new one, even when later messages have added cards below it.
                startAnimation();
                int replyCard = msgList.size() - 1;
                EventQueue.invokeLater(() -> {
                    ChatCompletionRequest.Message reqMessage = new ChatCompletionRequest.Message("user", input);
                    // Chooses streamed or single-shot completion from the global setting; the flag
                    // passed to the request must match the parsing below.
                    if (globals.getChatMode().equals("Stream")) {
                        // Stream mode
                        ChatCompletionRequest request = new ChatCompletionRequest(List.of(reqMessage), convId, true);
                        CompletableFuture<String> futureResponse = HttpUtils.postChatAsync(request);
                        // The reply is handled on the UI thread, where the animation ticks.
                        futureResponse.thenAcceptAsync(response -> {
                            stopAnimation();
                            // Splits the server-sent events body; element 0 is the text before the
                            // first "data: " marker and is skipped.
                            String[] dataList = response.split("data: ");
                            ObjectMapper objectMapper = new ObjectMapper();
                            String content = "[stream]";
                            for (int i = 1; i < dataList.length; i++) {
                                try {
                                    // Reinterprets the characters as ISO-8859-1 bytes so Jackson
                                    // can decode the UTF-8 payload itself.
                                    byte[] contentBytes = dataList[i].getBytes(StandardCharsets.ISO_8859_1);
                                    ChatResponse chatResponse = objectMapper.readValue(contentBytes, ChatResponse.class);
                                    // Fragments without content are skipped; any parse failure
                                    // stops processing the remaining fragments.
                                    String resMessage = Objects.requireNonNull(chatResponse).getChoices().get(0).getDelta().getContent();
                                    if (resMessage != null) {
                                        content += resMessage;
                                        modifyCard(replyCard, content, "system");
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    modifyCard(replyCard, "미안해요... 뭔가 잘못되었어요 ㅠㅠ", "system");
                                    return;
                                }
                            }


                        }, SwingUtilities::invokeLater);
                    } else {
                        // No stream mode
                        ChatCompletionRequest request = new ChatCompletionRequest(List.of(reqMessage), convId, false);
                        CompletableFuture<String> futureResponse = HttpUtils.postChatAsync(request);
                        futureResponse.thenAcceptAsync(response -> {
                            stopAnimation();
                            ObjectMapper objectMapper = new ObjectMapper();
                            try {
                                // A missing or empty choices list lands in the catch and shows the
                                // error card.
                                ChatResponse chatResponse = objectMapper.readValue(response, ChatResponse.class);
                                Message resMessage = Objects.requireNonNull(chatResponse).getChoices().get(0).getMessage();
                                modifyCard(replyCard, resMessage.getContent(), "system");
                            } catch (Exception ex) {
                                // choices가 null인 경우
                                ex.printStackTrace();
                                modifyCard(replyCard, "미안해요... 뭔가 잘못되었어요 ㅠㅠ", "system");
                            }
                        }, SwingUtilities::invokeLater);
                    }


                });

            }
        };


        submitButton.addActionListener(submitAction);

        // Submit 버튼 추가
        buttonPanel.add(submitButton,BorderLayout.CENTER);

        // Clear All 링크 추가 (버튼처럼 보이는 JLabel)
        JLabel clearAllLink = new JLabel("Clear All");
        clearAllLink.setForeground(JBColor.BLUE); // 링크처럼 보이게 하기 위한 색상 설정
        clearAllLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); // 마우스가 올라가면 클릭 가능하게 보이도록 설정
        clearAllLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                clearAllCards(); // 카드 내용 초기화
            }
        });

        // clearAllLink를 buttonPanel에 추가
        JPanel linkPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        linkPanel.add(clearAllLink);
        // Both link panels use EAST, but the button panel uses its default layout, so the
        // constraint does not position them.
        buttonPanel.add(linkPanel, BorderLayout.EAST); // 버튼의 오른쪽에 배치
        // globals의 edition 변경 시 clearAllCards 호출
        globals.addEditionChangeListener(newEdition -> {
            clearAllCards();
        });

        // history 추가
        JLabel historyLink = new JLabel("Show history");
        historyLink.setForeground(JBColor.BLUE); // 링크처럼 보이게 하기 위한 색상 설정
        historyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); // 마우스가 올라가면 클릭 가능하게 보이도록 설정
        historyLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                ChatHistoryPopup historyPopup = new ChatHistoryPopup();
                historyPopup.show();
            }
        });

        // historyLink 버튼 패널에 추가
        JPanel historyLinkPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        historyLinkPanel.add(historyLink);
        buttonPanel.add(historyLinkPanel, BorderLayout.EAST); // 버튼의 오른쪽에 배치

        // 대화 내용을 표시할 패널(웰컴메시지)
        convPanel = UIUtils.getInstance().createJEditorPane();
        // A new id is generated before the welcome card so the first request uses it.
        convId = StringUtils.generateConvID();
        createCard(Messages.WELCOME_MESSAGE(), "system");


        // JEditorPane을 JScrollPane에 추가
        convScrollPane = new JBScrollPane(convPanel);


        // Resizing re-scrolls to the bottom so the newest card stays visible.
        convScrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                redrawPanel();
            }
        });

        // 메시지 입력 영역(텍스트 + 버튼)
        inputPanel.add(inputScrollPane, BorderLayout.CENTER);
        inputPanel.add(buttonPanel, BorderLayout.SOUTH);

        // 대화 패널과 입력 패널을 메인 패널에 추가
        mainPanel.add(convScrollPane,BorderLayout.CENTER);
        mainPanel.add(inputPanel, BorderLayout.SOUTH);

        return mainPanel;
    }

    private void createCard(String content, String role) {
        msgList.add(StringUtils.markdownRenderer(content, role));
        String htmlContent = StringUtils.makeHtmlContent(msgList);
        convPanel.setText(htmlContent);
        redrawPanel();
    }

    private void modifyCard(int index, String content, String role) {
        // Requires the card at index; a missing one throws IndexOutOfBoundsException.
        msgList.set(index, StringUtils.markdownRenderer(content, role));
        String htmlContent = StringUtils.makeHtmlContent(msgList);
        convPanel.setText(htmlContent);
        redrawPanel();

        // The link listener is registered once, on the first modification.
        if (convPanel.getHyperlinkListeners().length == 0) convPanel.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    String url = e.getSourceElement().getAttributes().toString();
                    Notifier.showMessage(null, url, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets the conversation: removes every card, gets a new id, and shows the welcome card
     * again.
     */
    public void clearAllCards() {
        msgList.clear();
        convId = StringUtils.generateConvID();
        createCard(Messages.WELCOME_MESSAGE(), "system");
    }

    /**
     * Relays out the panel, then scrolls to the bottom afterward so the scroll range reflects the
     * new content.
     */
    private void redrawPanel() {
        mainPanel.revalidate();
        mainPanel.repaint();

        // Deferred so the scroll bar maximum is read after layout has been updated.
        SwingUtilities.invokeLater(() -> {
            JScrollBar scrollBar = convScrollPane.getVerticalScrollBar();
           scrollBar.setValue(scrollBar.getMaximum());
        });
    }


}
