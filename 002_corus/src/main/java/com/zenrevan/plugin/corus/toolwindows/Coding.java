/*
 * Runs the code-assist tool window: a row of menu links sits above a vertical stack of result
 * cards in cardPanel. Clicking a link calls action, which reads the text around the caret of the
 * selected editor, shows a spinner and sends the prompt asynchronously through HttpUtils. When the
 * reply arrives, processing(false) clears the stack and createCard adds one card per returned item
 * on the UI thread. A card shows plain text, HTML, or a read-only editor over a file in the base
 * directory, and its Accept link writes the text into the current editor and reports the choice
 * back. cardEditors and cardFiles track what each card holds, and clearAllCards releases and
 * deletes these before a new request.
 */
package com.zenrevan.plugin.corus.toolwindows;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.components.panels.VerticalLayout;
import com.intellij.util.ui.JBUI;
import com.zenrevan.plugin.corus.actions.CorusEditorFactoryListener;
import com.zenrevan.plugin.corus.configs.Codes;
import com.zenrevan.plugin.corus.configs.Configs;
import com.zenrevan.plugin.corus.notifications.Notifier;
import com.zenrevan.plugin.corus.request.Prompt;
import com.zenrevan.plugin.corus.request.UserResponse;
import com.zenrevan.plugin.corus.response.AICodingResponse;
import com.zenrevan.plugin.corus.response.DataItem;
import com.zenrevan.plugin.corus.utils.FileUtils;
import com.zenrevan.plugin.corus.utils.HttpUtils;
import com.zenrevan.plugin.corus.utils.StringUtils;
import com.zenrevan.plugin.corus.utils.ToolWindowUtils;
import com.zenrevan.plugin.corus.utils.UIUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Coding {
    /**
     * mainPanel holds only a scroll pane whose view is cardPanel, where the menu row, spinner and
     * cards stack with a 2-pixel gap.
     */
    final JPanel mainPanel = new JBPanel<>();
    final JPanel cardPanel = new JBPanel<>();

    /**
     * Set by createMainPanel and read later by createCard and the Accept handler, so
     * createMainPanel must run before any card is built.
     */
    private Project project;

    /**
     * The viewer editors of the code cards shown, and the files made for them; clearAllCards
     * releases the editors and deletes the files.
     */
    final List<Editor> cardEditors = new ArrayList<>();
    final List<VirtualFile> cardFiles = new ArrayList<>();

    /**
     * Builds the panel once per tool window; showMenus adds the menu row as the first child of
     * cardPanel.
     */
    public JPanel createMainPanel(Project project) {
        this.project = project;
        mainPanel.setLayout(new BorderLayout());

        JBScrollPane scrollPane = new JBScrollPane();
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        cardPanel.setLayout(new VerticalLayout(2));
        scrollPane.setViewportView(cardPanel);
        showMenus();

        return mainPanel;
    }

    private void showMenus() {
        JPanel menuPanel = new JPanel();
        menuPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        ToolWindowUtils.addZoomButtons(menuPanel, cardPanel);

        List<String> menuList = new ArrayList<>();
        menuList.add("Completion");
        // In PROD_MODE only Completion is offered; the other three actions appear only outside it.
        if (!Configs.PROD_MODE) {
            menuList.add("Explanation");
            menuList.add("Comment");
            menuList.add("TestCodeGen");
        }
        for (String menuTitle : menuList) {
            JLabel linkLabel = new JLabel(menuTitle);
            linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            linkLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    CorusEditorFactoryListener.getInstance().deleteSuggestion(null);

                    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
                    Editor editor = fileEditorManager.getSelectedTextEditor();
                    // With no text editor focused the click does nothing, and the current cards
                    // stay.
                    if (editor == null) {
                        return;
                    }
                    clearAllCards();
                    action(menuTitle, project, editor);
                }
                @Override
                public void mouseEntered(MouseEvent e) {
                    // Underlines the label while hovered, and mouseExited restores the plain
                    // title.
                    linkLabel.setText("<html><u><a href=''>" + menuTitle + "</a></u></html>");
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    linkLabel.setText(menuTitle);
                }
            });

            menuPanel.add(linkLabel);
        }
        cardPanel.add(menuPanel);
    }

    /**
     * Runs on the UI thread through invokeLater, so the response callback can call it from any
     * thread. secondText is both the card body and the text Accept inserts. id is sent back on
     * Accept. secondMode "text" gives a wrapped text area, "code" a read-only editor, and any
     * other value an HTML pane.
     */
    private void createCard(String id, String firstText, String secondText, boolean replace, boolean isAccept, String secondMode) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JPanel card = new JPanel();
            card.setLayout(new BorderLayout());

            JLabel titleLabel = new JLabel(firstText); // 첫 번째 텍스트를 제목으로 사용
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD)); // 제목 글씨를 진하게 설정

            JPanel titlePanel = new JPanel(new BorderLayout());
            titlePanel.add(titleLabel, BorderLayout.WEST); // 제목을 왼쪽 상단에 위치시킵니다.
            card.add(titlePanel, BorderLayout.NORTH); // 제목 패널을 카드 상단에 추가합니다.

            if (secondMode.equalsIgnoreCase("text")) {
                JBTextArea codeEditorPane = new JBTextArea();
                codeEditorPane.setEditable(false);
                codeEditorPane.setLineWrap(true);
                codeEditorPane.setMargin(JBUI.insets(5));
                codeEditorPane.setText(secondText); // 두 번째 텍스트를 본문으로 사용

                JBScrollPane codeScrollPane = new JBScrollPane(codeEditorPane);
                card.add(codeScrollPane, BorderLayout.CENTER); // 본문을 카드 중앙에 추가합니다.
            } else if (secondMode.equalsIgnoreCase("code")) {
                EditorFactory editorFactory = EditorFactory.getInstance();
                // The document holds secondText and becomes read-only only after an editor is
                // created on it, because createEditor is called with isViewer false.
                Document document = editorFactory.createDocument(secondText);
                // 기준 디렉터리에 파일을 만들어 읽기 전용 에디터에 연결
                ApplicationManager.getApplication().runWriteAction(() -> {
                    // The file uses the same name that action sends in the prompt, which gives the
                    // editor a file to take its file type from.
                    String fileName = FileUtils.getFileName(project);
                    LocalFileSystem fileSystem = LocalFileSystem.getInstance();
                    VirtualFile vDir = fileSystem.findFileByPath(FileUtils.getBaseDir());
                    // If the base directory is not found, no body is added and the card shows only
                    // its title and any Accept link.
                    if (vDir != null) {
                        try {
                            // The file of an earlier card is reused; createChildData refuses a
                            // name that exists. A file made here is deleted when the cards are
                            // cleared.
                            VirtualFile vFile = vDir.findChild(fileName);
                            if (vFile == null) {
                                vFile = vDir.createChildData(this, fileName);
                                cardFiles.add(vFile);
                            }
                            Editor editor = editorFactory.createEditor(document, project, vFile, false);
                            cardEditors.add(editor);
                            editor.getDocument().setReadOnly(true);

                            card.add(editor.getComponent(), BorderLayout.CENTER);
                        } catch (IOException e) {
                            // A disk error surfaces as an unchecked exception inside the write
                            // action, and the card is never added.
                            throw new RuntimeException(e);
                        }
                    }
                });
            } else {
                // This branch handles the "html" mode used by TestCodeGen; the text is wrapped by
                // makeHtmlContent as a one-item list.
                JEditorPane codeEditorPane = UIUtils.getInstance().createJEditorPane();
                List<String> msgList = new ArrayList<>();
                msgList.add(secondText);
                String htmlContent = StringUtils.makeHtmlContent(msgList);
                codeEditorPane.setText(htmlContent); // 두 번째 텍스트를 본문으로 사용

                JBScrollPane codeScrollPane = new JBScrollPane(codeEditorPane);
                card.add(codeScrollPane, BorderLayout.CENTER); // 본문을 카드 중앙에 추가합니다.
            }

            if (isAccept) {
                JLabel acceptLabel = new JLabel("<html><a href=''>Accept</a></html>");
                acceptLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                acceptLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // 제안된 코드를 현재 에디터에 반영
                        CorusEditorFactoryListener.getInstance().deleteSuggestion(null);

                        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
                        Editor editor = fileEditorManager.getSelectedTextEditor();
                        if (editor == null) {
                            return;
                        }
                        // The target is whichever editor is selected when Accept is clicked, which
                        // can differ from the one the prompt was read from.
                        CaretModel caretModel =  editor.getCaretModel();
                        WriteCommandAction.runWriteCommandAction(project, ()-> {
                            Document document = editor.getDocument();
                            // With a selection the offset moves to its end. For example, if
                            // "abcde" is selected from 10 to 15, offset is 15 and replace mode
                            // rewrites 10..15. Without a selection the text goes in at the caret.
                            int offset = caretModel.getOffset();
                            String selectedText = caretModel.getCurrentCaret().getSelectedText();
                            if (selectedText != null) {
                                offset = caretModel.getCurrentCaret().getSelectionEnd();
                            }

                            if (replace) {
                                if (selectedText != null) {
                                    document.replaceString(offset - selectedText.length(), offset, secondText);
                                } else {
                                    document.insertString(offset, secondText);
                                }
                            } else {
                                document.insertString(offset, secondText);
                                int endPosition = offset + secondText.length();
                                caretModel.moveToOffset(endPosition);
                                editor.getSelectionModel().setSelection(offset, endPosition);
                            }

                            // Posts the response id and the accepted text; the post is
                            // asynchronous, so the write command does not wait for it.
                            HttpUtils.postUserResponseAsync(new UserResponse(id, secondText));
                        });
                    }
                });

                JPanel acceptPanel = new JPanel(new BorderLayout());
                acceptPanel.add(acceptLabel, BorderLayout.WEST);
                card.add(acceptPanel, BorderLayout.SOUTH); // 액션 링크를 카드 하단에 추가합니다.
            }

            card.setBorder(BorderFactory.createLineBorder(JBColor.GRAY, 1));
            cardPanel.add(card);
            // redrawPanel reapplies the panel font, so the current zoom also applies to the new
            // card.
            redrawPanel();
        });
    }

    /**
     * removeAll also drops the menu row, so showMenus must run after it to put the menu back at
     * the top. The editors of the removed cards go back to the factory, and the files made for
     * them are deleted.
     */
    private void clearAllCards() {
        // Only Swing children are removed here; editors must be released separately, or they stay
        // registered with the factory.
        cardPanel.removeAll();
        cardEditors.forEach(EditorFactory.getInstance()::releaseEditor);
        cardEditors.clear();
        ApplicationManager.getApplication().runWriteAction(() -> {
            for (VirtualFile file : cardFiles) {
                try {
                    file.delete(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        cardFiles.clear();
        redrawPanel();
        showMenus();
    }

    /**
     * type must be one of the four menu titles; any other leaves futureResponse null, and
     * requireNonNull then throws on the event thread.
     */
    public void action(String type, Project project, Editor editor) {
        CorusWindow corusWindow = CorusWindow.getInstance();
        // Brings the coding tab forward so the spinner and cards are visible.
        corusWindow.activateContent(corusWindow.codingContent);

        CaretModel caretModel = editor.getCaretModel();
        // The offset comes from the primary caret but the selection from the current caret; with a
        // single caret these are the same.
        Caret primaryCaret = editor.getCaretModel().getPrimaryCaret();
        int offset = primaryCaret.getOffset();
        String selectedCode = caretModel.getCurrentCaret().getSelectedText();
        String beforeCode = selectedCode;
        if (beforeCode == null) {
            // Without a selection, up to TOKEN_LENGTH characters before the caret are read,
            // clamped at 0: with a limit of 100 and the caret at 40, characters 0..40 are read.
            int startOffset = Math.max(0, offset - Configs.TOKEN_LENGTH);
            TextRange rangeToRead = new TextRange(startOffset, offset);
            beforeCode = editor.getDocument().getText(rangeToRead);
        }
        // 현재 커서에서 아래쪽으로 최대 1000글자 읽기
        int endOffset = Math.min(editor.getDocument().getTextLength(), offset + Configs.TOKEN_LENGTH);
        // afterCode is read from the caret even when a selection exists, so Completion then sends
        // the selection as its "before" part.
        TextRange rangeToReadAfter = new TextRange(offset, endOffset);
        String afterCode = editor.getDocument().getText(rangeToReadAfter);

        Prompt prompt;
        // Completion sends the text before and after the caret as separate fields. The other
        // actions send one code field: the selection, or before plus after when nothing is
        // selected.
        if (type.equals("Completion")) {
            prompt = new Prompt(FileUtils.getFileName(project),"", beforeCode, afterCode);
        } else {
            if (selectedCode == null) {
                selectedCode = beforeCode + afterCode;
            }
            prompt = new Prompt(FileUtils.getFileName(project),selectedCode, "", "");
        }
        if (!Configs.PROD_MODE) {
            Notifier.showMessage(project, "[" + type + "] (Send) " + prompt, false);
        }

        // Clears old cards first, so processing(true) adds the status label and spinner directly
        // under the menu.
        clearAllCards();
        processing(type, true);

        // The request starts in a later event-queue task, after the spinner has been added.
        EventQueue.invokeLater(() -> {
            CompletableFuture<AICodingResponse> futureResponse;
            switch (type) {
                case "Completion" -> futureResponse = HttpUtils.postCompletionsAsync(prompt);
                case "Explanation" -> futureResponse = HttpUtils.postExplanationAsync(prompt);
                case "Comment" -> futureResponse = HttpUtils.postCommentAsync(prompt);
                case "TestCodeGen" -> futureResponse = HttpUtils.postTestCodeGenAsync(prompt);
                default -> futureResponse = null;
            }
            // The callback runs on whatever thread completes the future. Card building is pushed
            // to the UI thread inside createCard, and processing(false) is pushed there before it.
            Objects.requireNonNull(futureResponse).thenAccept(aiCodingResponse -> {
                ApplicationManager.getApplication().invokeLater(() -> processing(type, false));

                // Each DataItem becomes one card in response order, and Completion numbers them
                // from 1: three items give Suggestion_1 to Suggestion_3.
                if (aiCodingResponse.getCode() == Codes.SUCCESS) {
                    List<DataItem> dataItems = aiCodingResponse.getData();
                    for (int i = 0; i < dataItems.size(); i++) {
                        String dataText = dataItems.get(i).getText();
                        String resId = aiCodingResponse.getResponseId();

                        // Completion gives code cards that insert and select their text, and
                        // Comment gives code cards that replace the selection. Explanation gives
                        // text cards without Accept, and TestCodeGen gives HTML cards that insert.
                        switch (type) {
                            case "Completion" -> {
                                createCard(resId, "[%s]  (Suggestion_%d)".formatted(type, i + 1), dataText, false, true, "code");
                            }
                            case "Explanation" -> createCard(resId, "[%s]".formatted(type), dataText, false, false, "text");
                            case "Comment" -> {
                                createCard(resId, "[%s]".formatted(type), dataText, true, true, "code");
                            }
                            case "TestCodeGen" -> createCard(resId, "[%s]".formatted(type), dataText, false, true, "html");
                        }

                        if (!Configs.PROD_MODE) {
                            Notifier.showMessage(project, "[%s] %s".formatted(type, dataText), false);
                        }
                    }
                } else {
                    // On failure the message is shown as a text card with an empty id and no
                    // Accept link, and also as a notification.
                    createCard("", "[%s]".formatted(type), aiCodingResponse.getMessage(), false, false, "text");
                    Notifier.showMessage(project, "Error: " + aiCodingResponse.getMessage(), false);
                }
            });
        });
    }

    private void redrawPanel() {
        Font currentFont = cardPanel.getFont();
        // updateFontSize passes cardPanel's own font back in, so children added later take on the
        // panel's current size.
        ToolWindowUtils.updateFontSize(cardPanel, currentFont);

        cardPanel.revalidate();
        cardPanel.repaint();
    }

    /**
     * With isProcessing true, the status label and the shared spinner label are appended to
     * cardPanel. With false, the spinner stops and clearAllCards removes both and puts the menu
     * back.
     */
    public void processing(String type, boolean isProcessing) {
        UIUtils spinner = UIUtils.getInstance();
        if (isProcessing) {
            JLabel label = new JLabel();
            label.setLayout(new BorderLayout());

            label.setText("[%s] preparing an answer...".formatted(type));

            spinner.startSpinner();
            cardPanel.add(label);
            cardPanel.add(spinner.spinnerLabel);

            redrawPanel();
        } else {
            spinner.stopSpinner();
            clearAllCards();
        }
    }
}
