/*
 * Builds and drives a tool-window panel that shows AI coding requests and their answers as a
 * column of cards, with a row of menu links at the top. A menu click or a combo-box choice goes to
 * action. It reads the selection, or the text on both sides of the caret, builds a Prompt, marks
 * the shared Globals state busy and sends one asynchronous HTTP request. When that future
 * completes, each returned item becomes a card whose Accept, Copy and Export links write the
 * suggestion into the active editor, copy it or save it. Card changes are queued on the
 * application's event thread with invokeLater, so a clearAllCards followed by createCard takes
 * effect in call order. The Globals idle flag gates both new requests and the intro card.
 */
package com.zenrevan.plugin.aicoding.toolwindows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.components.panels.VerticalLayout;
import com.intellij.util.ui.JBUI;
import com.zenrevan.plugin.aicoding.actions.AICodingEditorFactoryListener;
import com.zenrevan.plugin.aicoding.configs.CardProperties;
import com.zenrevan.plugin.aicoding.configs.Codes;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.configs.Messages;
import com.zenrevan.plugin.aicoding.configs.Types;
import com.zenrevan.plugin.aicoding.notifications.Notifier;
import com.zenrevan.plugin.aicoding.request.Prompt;
import com.zenrevan.plugin.aicoding.request.UserResponse;
import com.zenrevan.plugin.aicoding.response.AICodingResponse;
import com.zenrevan.plugin.aicoding.response.DataItem;
import com.zenrevan.plugin.aicoding.response.IntroMessageResponse;
import com.zenrevan.plugin.aicoding.utils.FileUtils;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;
import com.zenrevan.plugin.aicoding.utils.StringUtils;
import com.zenrevan.plugin.aicoding.utils.ToolWindowUtils;
import com.zenrevan.plugin.aicoding.utils.UIUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CodingWindow {
    /**
     * Root panel returned by createMainPanel; its center holds the scroll pane that wraps
     * cardPanel.
     */
    final JPanel mainPanel = new JBPanel();
    /**
     * Column of cards stacked top to bottom with a 2-pixel gap. The menu row, every card, the
     * command panel and the spinner are all added here, and clearAllCards removes all of them.
     */
    final JPanel cardPanel = new JBPanel();
    /**
     * Holds the conversion combo box and, after a Translation choice, the translation combo box
     * too; activateConversion adds it below the selected-code card.
     */
    final JPanel commandPanel = new JBPanel();
    /**
     * Filled in createMainPanel with an empty first item followed by each Types.CONVERSION_CMD
     * value, so index 0 stands for no command chosen.
     */
    final ComboBox conversionCmd = new ComboBox();
    /**
     * Filled like conversionCmd, with an empty first item followed by each Types.TRANSLATION_CMD
     * value.
     */
    final ComboBox translationCmd = new ComboBox();
    /**
     * Copied from Globals in createMainPanel, so it is null until that method runs; the menu and
     * Accept handlers look up the selected editor through it.
     */
    private Project project;
    /**
     * Shared state: isIdle, setBusy and setIdle gate requests, and ragMode adds a suffix to
     * completion card titles.
     */
    Globals globals = Globals.getInstance();
    /**
     * Pending fetch of the intro message; setIntroMessage cancels it before it starts another.
     */
    CompletableFuture<String> introRequest;
    /**
     * Pending AI request started by action. setIntroMessage cancels it, and the exceptionally
     * handler in action then returns without logging.
     */
    CompletableFuture<AICodingResponse> futureResponse;

    /**
     * Stays empty until an intro fetch is parsed; after that, setIntroMessage shows the cached
     * text without a new request.
     */
    String introMessageCache = "";

    /**
     * The viewer editors of the code cards shown, and the files made for them; clearAllCards
     * releases the editors and deletes the files.
     */
    final List<Editor> cardEditors = new ArrayList<>();
    /**
     * Holds only the files createCard created, not files it found and reused, so clearAllCards
     * deletes only files this class made.
     */
    final List<VirtualFile> cardFiles = new ArrayList<>();

    /**
     * Cancels any pending intro or AI request, then shows the intro card. Without a cache it
     * starts a fetch with a default HTML notice held in an AtomicReference; the card is created in
     * finally, so the notice still shows when parsing fails.
     */
    public void setIntroMessage() {
        // Cancelling both futures keeps a late answer to an older request from adding cards after
        // the panel has returned to the intro.
        if (introRequest != null) introRequest.cancel(true);
        if (futureResponse != null) futureResponse.cancel(true);

        // An empty cache means no fetch has been parsed yet, so a request is needed.
        if (introMessageCache.isEmpty()) {
            // An AtomicReference is used because the callback lambda can only capture effectively
            // final locals; the default text stays unless parsing succeeds.
            AtomicReference<String> message = new AtomicReference<>("""
                    <div style='text-align: center;'>CODEV는 ACME 사내보안요건을 준수하는 AI Coding Assistant 서비스입니다.<br/>
                    본관/별관 사옥의 오피스망에서 사용할 수 있습니다.<br/>
                    <br/>
                    <font color='#e67f19'><b>서버와의 통신 상태가 좋지 않아 현재 사용이 어렵습니다.</b></font></div>""");

            introRequest = HttpUtils.getCompletionIntroMessageAsync();
            introRequest.thenAccept(response -> {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    // assign response to object
                    IntroMessageResponse messageResponse = objectMapper.readValue(response, IntroMessageResponse.class);
                    message.set(Objects.requireNonNull(messageResponse).getContents());
                    // The cache is set only after a successful parse, so later calls skip the
                    // network.
                    introMessageCache = message.get();
                } catch (Exception e) {
                    // The stack trace is sent as text to server-side error logging, and the
                    // default message is what gets shown.
                    HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                } finally {
                    // create card only when status is idle
                    if (globals.isIdle)
                        createCard(new CardProperties().setCode(message.get()).setStyle(Types.STYLE.Html));
                }
            });
        } else {
            // create card only when status is idle
            if (globals.isIdle)
                createCard(new CardProperties().setCode(introMessageCache).setStyle(Types.STYLE.Html));
        }
    }

    /**
     * Builds the layout once. project is set from Globals first because the menu handlers read it.
     * The combo boxes are filled here, but they only appear when activateConversion adds
     * commandPanel.
     */
    public JPanel createMainPanel() {
        project = globals.project;

        mainPanel.setLayout(new BorderLayout());
        JBScrollPane scrollPane = new JBScrollPane();
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        // VerticalLayout(2) stacks children top to bottom with a 2-pixel gap, in the order they
        // are added.
        cardPanel.setLayout(new VerticalLayout(2));
        scrollPane.setViewportView(cardPanel);

        // showMenus adds the menu row synchronously, while the intro card is added in a later
        // invokeLater task, so the menu row stays first.
        showMenus();
        setIntroMessage();

        // The empty first item lets index 0 mean no command; selectCommand's last branch handles
        // it.
        conversionCmd.addItem("");
        for (Types.CONVERSION_CMD command : Types.CONVERSION_CMD.values()) {
            conversionCmd.addItem(command);
        }
        translationCmd.addItem("");
        for (Types.TRANSLATION_CMD command : Types.TRANSLATION_CMD.values()) {
            translationCmd.addItem(command);
        }

        return mainPanel;
    }

    /**
     * Builds a row with zoom and home buttons, plus one link for each Types.TAB value. A click
     * runs action for the Types.ACTION found by the tab's name, against the active text editor.
     */
    private void showMenus() {
        // add menu list
        JPanel card = new JPanel();
        card.setLayout(new FlowLayout(FlowLayout.LEFT));
        ToolWindowUtils.addZoomButtons(card, cardPanel);
        ToolWindowUtils.addHomeButton(card);

        for (Types.TAB menu : Types.TAB.values()) {
            JLabel link = new JLabel(menu.name());
            link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            link.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {

                    // The handler does nothing while the editor listener instance is absent, since
                    // deleteSuggestion is called on it.
                    if (AICodingEditorFactoryListener.getInstance() != null) {
                        AICodingEditorFactoryListener.getInstance().deleteSuggestion(null);

                        // getSelectedTextEditor is null when no text editor is selected; a notice
                        // is shown instead of starting a request.
                        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
                        if (editor == null) {
                            Notifier.showMessage("활성화된 에디터가 없습니다.", true);
                        } else {
                            // selectedCode and language are passed empty because action replaces
                            // selectedCode with the editor's selection when an editor is given.
                            action(Types.ACTION.getAction(menu.name()), editor, "", "");
                        }
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    // Hover shows the name as underlined HTML; mouseExited restores the plain
                    // name.
                    link.setText("<html><u><a href=''>" + menu.name() + "</a></u></html>");
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    link.setText(menu.name());
                }
            });
            card.add(link);
        }

        cardPanel.add(card);
    }

    /**
     * The card is built inside invokeLater, so it runs on the event thread after any clear that
     * was queued earlier. The style chooses the body: Text is a wrapping read-only text area, Code
     * is a read-only IDE editor tied to a file, Markdown is converted to HTML, and any other
     * style, such as Html, goes through makeHtmlContent. Accept, Copy and Export links are then
     * added as the flags ask.
     */
    private void createCard(CardProperties props) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JPanel card = new JPanel();
            card.setLayout(new BorderLayout());

            String id = props.getId();
            String title = props.getTitle();
            String code = props.getCode();
            int action = props.getAction();
            boolean needAccept = props.isNeedAccept();
            boolean needCopy = props.isNeedCopy();
            boolean needExport = props.isNeedExport();
            Types.STYLE style = props.getStyle();

            // set title label
            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
            JPanel titlePanel = new JPanel(new BorderLayout());
            titlePanel.add(titleLabel, BorderLayout.WEST);
            card.add(titlePanel, BorderLayout.NORTH);

            // Text style: plain wrapped text in a non-editable area with 5-pixel margins.
            if (style == Types.STYLE.Text) {
                JBTextArea codeEditorPane = new JBTextArea();
                codeEditorPane.setEditable(false);
                codeEditorPane.setLineWrap(true);
                codeEditorPane.setMargin(JBUI.insets(5));
                codeEditorPane.setText(code);

                JBScrollPane codeScrollPane = new JBScrollPane(codeEditorPane);
                card.add(codeScrollPane, BorderLayout.CENTER);
            } else if (style == Types.STYLE.Code) {
                // Code style: an IDE editor over a fresh document. The file passed with it lets
                // the editor pick highlighting for the file type.
                EditorFactory editorFactory = EditorFactory.getInstance();
                Document document = editorFactory.createDocument(code);

                // createChildData needs write access, so the file lookup and creation run inside a
                // write action on the event thread.
                ApplicationManager.getApplication().runWriteAction(() -> {
                    // When the base directory is not found, no editor is made and the card has
                    // only its title and links.
                    VirtualFile baseDir = LocalFileSystem.getInstance().findFileByPath(FileUtils.getBaseDir());
                    if (baseDir != null) {
                        try {
                            String fileName = FileUtils.getFileName();
                            // An empty current file name falls back to "noname.java", which also
                            // fixes the highlighting type.
                            if (fileName.equals("")) fileName = "noname.java";
                            // The file of an earlier card is reused; createChildData refuses a name
                            // that exists. A file made here is deleted when the cards are cleared.
                            // Another IOException is logged, and the card is shown without an
                            // editor body.
                            VirtualFile newFile = baseDir.findChild(fileName);
                            if (newFile == null) {
                                newFile = baseDir.createChildData(this, fileName);
                                cardFiles.add(newFile);
                            }
                            // The last argument false asks for a normal editor rather than a
                            // viewer; setReadOnly on the document is what blocks edits.
                            Editor editor = editorFactory.createEditor(document, project, newFile, false);
                            // Each factory-made editor must be released; clearAllCards releases
                            // everything in this list.
                            cardEditors.add(editor);
                            editor.getDocument().setReadOnly(true);
                            card.add(editor.getComponent(), BorderLayout.CENTER);
                        } catch (IOException e) {
                            HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                        }
                    }
                });

            } else if (style == Types.STYLE.Markdown) {
                // Markdown style: the code is wrapped in a one-element list because the converter
                // takes a list of messages.
                JEditorPane pane = UIUtils.getInstance().createJEditorPane();

                // convert to list
                ArrayList<String> msgList = new ArrayList<>();
                msgList.add(code);
                String htmlContent = StringUtils.convertMarkdownContent(msgList);
                pane.setText(htmlContent);

                JBScrollPane codeScrollPane = new JBScrollPane(pane);
                card.add(codeScrollPane, BorderLayout.CENTER);

                // change card size when scroll
                codeScrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
                    card.revalidate();
                    card.repaint();
                });
            } else {
                // Any other style, including the intro's Html, is turned into HTML by
                // makeHtmlContent from the same one-element list.
                JEditorPane pane = UIUtils.getInstance().createJEditorPane();

                // convert to list
                ArrayList<String> msgList = new ArrayList<>();
                msgList.add(code);
                String htmlContent = StringUtils.makeHtmlContent(msgList);
                pane.setText(htmlContent);

                JBScrollPane codeScrollPane = new JBScrollPane(pane);
                card.add(codeScrollPane, BorderLayout.CENTER);

                // change card size when scroll
                codeScrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
                    card.revalidate();
                    card.repaint();
                });
            }

            // set link panel
            JPanel linkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

            // set 'accept' link
            if (needAccept) {
                // Accept writes the card's code into the editor selected at click time, which may
                // differ from the one the request came from.
                JLabel acceptLink = new JLabel("<html><a href=''>[Accept]</a></html>");
                acceptLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                acceptLink.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {

                        AICodingEditorFactoryListener.getInstance().deleteSuggestion(null);

                        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
                        // With no selected text editor, the click is ignored and no user response
                        // is posted.
                        if (editor == null) return;

                        CaretModel caretModel = editor.getCaretModel();
                        // runWriteCommandAction supplies the write access that document changes
                        // need and groups the edit into one undoable command.
                        WriteCommandAction.runWriteCommandAction(project, () -> {
                            Document document = editor.getDocument();
                            int startPosition;
                            int endPosition;
                            // offset starts at the caret; with a selection it moves to the
                            // selection end. For a selection from 10 to 25, selectedText has 15
                            // characters and offset is 25.
                            int offset = caretModel.getOffset();
                            String selectedText = caretModel.getCurrentCaret().getSelectedText();
                            if (selectedText != null)
                                offset = caretModel.getCurrentCaret().getSelectionEnd();

                            // apply the suggestion to the editor
                            switch (action) {
                                // REPLACE (TestCodeGen, Refactor) replaces the selection, or
                                // inserts at the caret when nothing is selected.
                                case Types.REPLACE:
                                    // With the selection from 10 to 25, offset minus 15 gives 10,
                                    // so the range 10 to 25 is replaced by the code.
                                    if (selectedText != null) // 블록 선택한 경우 선택한 부분 대치
                                        document.replaceString(offset - selectedText.length(), offset, code);
                                    else
                                        document.insertString(offset, code);
                                    break;
                                // INSERT_TOP (Comment) inserts above the selection start, adds a
                                // trailing newline, and then selects the inserted code without
                                // that newline.
                                case Types.INSERT_TOP:
                                    // With the same selection, offset goes back to 10. Code of 30
                                    // characters plus a newline is inserted there, and 10 to 40 is
                                    // selected, which leaves the newline at 40 out of the
                                    // selection.
                                    if (selectedText != null)
                                        offset -= selectedText.length();
                                    document.insertString(offset, code + "\n");
                                    // 삽입한 텍스트 선택
                                    startPosition = offset;
                                    endPosition = startPosition + code.length();
                                    caretModel.moveToOffset(endPosition);
                                    editor.getSelectionModel().setSelection(startPosition, endPosition);
                                    break;
                                // INSERT_BOTTOM (Completion) inserts at the caret or selection end
                                // and selects the inserted text.
                                case Types.INSERT_BOTTOM:
                                    // With the caret or selection end at 25, code of 30 characters
                                    // is inserted at 25, the caret moves to 55, and 25 to 55 is
                                    // selected.
                                    document.insertString(offset, code);
                                    // 삽입한 텍스트 선택
                                    startPosition = offset;
                                    endPosition = startPosition + code.length();
                                    caretModel.moveToOffset(endPosition);
                                    editor.getSelectionModel().setSelection(startPosition, endPosition);

                                    break;
                                // Cards with any other action value change nothing in the
                                // document, but the user response below is still posted.
                                default:
                                    break;
                            }

                            // send user response to server
                            HttpUtils.postUserResponseAsync(new UserResponse(id, code));
                        });
                    }
                });
                linkPanel.add(acceptLink);
            }

            // set 'copy' link
            if (needCopy) {
                // Copy puts the code on the clipboard without leading or trailing whitespace.
                JLabel copyLink = new JLabel("<html><a href=''>[Copy]</a></html>");
                copyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                copyLink.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        StringUtils.copy2Clipboard(code.trim());
                    }
                });
                linkPanel.add(copyLink);
                // The link panel is placed at the south of the card; adding it again for Export
                // puts the same panel in the same place.
                card.add(linkPanel, BorderLayout.SOUTH);
            }

            // set 'export' link
            if (needExport) {
                JLabel exportLink = new JLabel("<html><a href=''>[Export]</a></html>");
                exportLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                exportLink.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Export hands the trimmed code to StringUtils.save.
                        StringUtils.save(code.trim());
                    }
                });
                linkPanel.add(exportLink);
                card.add(linkPanel, BorderLayout.SOUTH);
            }

            // A 1-pixel gray border separates the cards.
            card.setBorder(BorderFactory.createLineBorder(JBColor.GRAY, 1));
            // Cards are appended, so they appear in the order their createCard tasks run.
            cardPanel.add(card);
            redrawPanel();
        });
    }

    /**
     * Removal happens on the EDT, and the menu row is re-added at the top afterwards. The editors
     * of the removed cards go back to the factory, and the files made for them are deleted.
     */
    public void clearAllCards() {
        // Runs on the event thread after any earlier queued card tasks, so it also removes cards
        // that were still pending when it was called.
        ApplicationManager.getApplication().invokeLater(() -> {
            cardPanel.removeAll();
            // Editors are released before the list is cleared; a card editor left out of this list
            // would never be released.
            cardEditors.forEach(EditorFactory.getInstance()::releaseEditor);
            cardEditors.clear();
            // Deleting virtual files needs write access; a failed delete is logged and the loop
            // moves on to the next file.
            ApplicationManager.getApplication().runWriteAction(() -> {
                for (VirtualFile file : cardFiles) {
                    try {
                        file.delete(this);
                    } catch (IOException e) {
                        HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                    }
                }
            });
            // The list is emptied even when a deletion failed, so no file is retried later.
            cardFiles.clear();
            redrawPanel();
            // The menu row goes back into the now empty panel first, so cards queued after this
            // task appear below it.
            showMenus();
        });
    }

    /**
     * Resets the panel to show code in a Code-style card, followed by the conversion combo box
     * reset to its blank item. The three steps are queued in order: clear, code card, then the
     * command panel.
     */
    public void activateConversion(String code) {
        clearAllCards();

        // add selected code
        createCard(new CardProperties().setTitle("[Selected Codes]").setCode(code).setStyle(Types.STYLE.Code));

        ApplicationManager.getApplication().invokeLater(() -> {
            commandPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            commandPanel.add(conversionCmd);
            // The reset happens before the new listener is attached, so the new listener does not
            // handle it; any earlier listener still attached sees it as the blank choice.
            conversionCmd.setSelectedIndex(0);
            cardPanel.add(commandPanel);
            redrawPanel();
            // The listener of the code shown before is replaced by one for this code.
            // selectCommand deduplicates repeated events through selectedItem.
            conversionCmd.removeItemListener(conversionListener);
            conversionListener = e -> selectCommand(code);
            conversionCmd.addItemListener(conversionListener);
        });
    }

    /**
     * The current listeners are kept in fields so that each new code block replaces the old
     * listener instead of adding another one.
     */
    private ItemListener conversionListener;
    private ItemListener translationListener;
    /**
     * Last conversion item handled, compared by reference; null until the first choice.
     */
    private Object selectedItem = null;
    /**
     * Runs the chosen conversion only when the selection differs from the last one handled. Item
     * events fire on both deselect and select.
     */
    private void selectCommand(String codeBlock) {
        // Item events fire twice per change, DESELECTED for the old item and SELECTED for the new
        // one, and both report the new selection. The first event acts and stores it; the second
        // finds it equal and skips. For example, choosing Comment after the blank item sends one
        // Comment request.
        Object selectedItem = conversionCmd.getSelectedItem();
        if (this.selectedItem != selectedItem) {
            this.selectedItem = selectedItem;
            // The four direct commands call action with a null editor, so action uses codeBlock as
            // the selected code.
            if (selectedItem == Types.CONVERSION_CMD.Comment) {
                action(Types.ACTION.Comment, null, codeBlock, "");
            } else if (selectedItem == Types.CONVERSION_CMD.Explanation) {
                action(Types.ACTION.Explanation, null, codeBlock, "");
            } else if (selectedItem == Types.CONVERSION_CMD.TestCodeGen) {
                action(Types.ACTION.TestCodeGen, null, codeBlock, "");
            } else if (selectedItem == Types.CONVERSION_CMD.Refactor) {
                action(Types.ACTION.Refactor, null, codeBlock, "");
            } else if (selectedItem == Types.CONVERSION_CMD.Translation) {
                // Translation adds the language combo box reset to blank, and clears the last
                // language so that any choice counts as new.
                commandPanel.add(translationCmd);
                translationCmd.setSelectedIndex(0);
                selectedTranslationItem = null;
                // The listener is attached later, so the setSelectedIndex(0) event above is not
                // handled by it; it replaces the listener of an earlier Translation.
                ApplicationManager.getApplication().invokeLater(() -> {
                    translationCmd.removeItemListener(translationListener);
                    translationListener = e -> selectTranslationCommand(codeBlock);
                    translationCmd.addItemListener(translationListener);
                });
            } else {
                // The blank item removes the language combo box, if present, and leaves only the
                // conversion combo box.
                commandPanel.removeAll();
                commandPanel.add(conversionCmd);
            }
        }
        // The panel is redrawn even when the choice was a repeat and nothing changed.
        redrawPanel();
    }

    private Object selectedTranslationItem = null;
    private void selectTranslationCommand(String codeBlock) {
        Object selectedItem = translationCmd.getSelectedItem();

        // The blank entry is the same "" literal added in createMainPanel, and Java interns string
        // literals, so the reference test skips it. A repeated language is also skipped.
        if (selectedTranslationItem != selectedItem && selectedItem != "") {
            selectedTranslationItem = selectedItem;
            // The chosen Types.TRANSLATION_CMD value's toString is sent as the target language.
            action(Types.ACTION.Translation, null, codeBlock, Objects.requireNonNull(selectedItem).toString());
        }
        redrawPanel();
    }

    /**
     * Starts one request when Globals is idle. With an editor, the code comes from the selection,
     * or from the text before the caret, together with the text after the caret. Without an editor
     * it comes from selectedCode. A Prompt is built for the action, the cards are reset, the
     * spinner starts, and the request is sent in a later event-queue task. Its future turns the
     * answer into cards.
     */
    @SuppressWarnings("DataFlowIssue")
    public void action(Types.ACTION action, Editor editor, String selectedCode, String language) {
        // run only when no other request is in progress
        if (globals.isIdle) {

            // switch to code tab
            var aiCodingWindow = AICodingWindow.getInstance();
            // Brings the coding content of the AI coding window to the front before any card
            // changes.
            aiCodingWindow.activateContent(aiCodingWindow.codingContent);

            // check editor
            String beforeCode = "";
            String afterCode = "";

            if (editor != null) {
                // check caret position
                CaretModel caretModel = editor.getCaretModel();
                // The offset comes from the primary caret, while the selection is read from the
                // current caret.
                Caret primaryCaret = editor.getCaretModel().getPrimaryCaret();
                int offset = primaryCaret.getOffset();

                // check selected text
                selectedCode = caretModel.getCurrentCaret().getSelectedText();

                beforeCode = selectedCode;
                // With no selection, beforeCode is the text from the document start to the caret:
                // for "abcdef" with the caret at 3, beforeCode is "abc" and afterCode is "def".
                if (beforeCode == null) {
                    // make text range to caret position
                    int startOffset = 0;
                    TextRange rangeToRead = new TextRange(startOffset, offset);
                    beforeCode = editor.getDocument().getText(rangeToRead);
                }

                // make text range to text end
                int endOffset = editor.getDocument().getTextLength();
                // afterCode is read from the primary caret to the end, even when there is a
                // selection.
                TextRange rangeToReadAfter = new TextRange(offset, endOffset);
                afterCode = editor.getDocument().getText(rangeToReadAfter);
            }

            Prompt prompt;
            String finalSelectedCode;
            // Completion sends the text before and after the caret; Comment, Explanation,
            // TestCodeGen and Refactor send the selected code; Translation also sends the
            // language. Conversion and empty selections return before any request.
            switch (action) {
                case Completion:
                    prompt = new Prompt(FileUtils.getFileName(), "", beforeCode, afterCode, "");
                    break;
                case Conversion:
                    clearAllCards();
                    // Conversion sends nothing: it only shows the selected code and the command
                    // combo box, or a card asking the user to select code.
                    if (selectedCode != null && !selectedCode.isEmpty())
                        activateConversion(selectedCode);
                    else
                        createCard(new CardProperties().setTitle("[Selected Codes]").setCode("코드 영역을 선택해 주십시오."));

                    return;
                case Comment:
                case Explanation:
                case TestCodeGen:
                case Refactor:
                    // Clearing here and in activateConversion is repeated by the common reset
                    // before sending, so the panel ends up with one code card.
                    clearAllCards();
                    if (selectedCode != null && !selectedCode.isEmpty()) {
                        activateConversion(selectedCode);
                        prompt = new Prompt(FileUtils.getFileName(), selectedCode, "", "", "");
                    }
                    else {
                        createCard(new CardProperties().setTitle("[Selected Codes]").setCode("코드 영역을 선택해 주십시오."));
                        return;
                    }

                    break;

                case Translation:
                    clearAllCards();
                    if (selectedCode != null && !selectedCode.isEmpty()) {
                        activateConversion(selectedCode);
                        prompt = new Prompt(FileUtils.getFileName(), selectedCode, "", "", language);
                    }
                    else {
                        createCard(new CardProperties().setTitle("[Selected Codes]").setCode("코드 영역을 선택해 주십시오."));
                        return;
                    }

                    break;
                default:
                    // Other actions also need a non-empty selection; without one, the card asking
                    // for a selection ends the call.
                    if (selectedCode != null && !selectedCode.isEmpty())
                        prompt = new Prompt(FileUtils.getFileName(), selectedCode, "", "", "");
                    else {
                        createCard(new CardProperties().setTitle("[Selected Codes]").setCode("코드 영역을 선택해 주십시오."));

                        return;
                    }
                    break;
            }

            // for debugging
            if (Configs.DEBUGGING) Notifier.showMessage("[" + action.name() + "] (Send) " + prompt, false);

            // Completion skips the selected-code card, since its prompt is built from caret
            // context rather than a selection.
            clearAllCards();
            if (action != Types.ACTION.Completion) activateConversion(selectedCode);

            // show spinner
            processing(action, true);

            // selectedCode is reassigned above, so a final copy is needed for the callbacks to
            // capture.
            finalSelectedCode = selectedCode;
            // The request is sent from a later event-queue task; futureResponse is set there,
            // which is what setIntroMessage and Stop can cancel.
            EventQueue.invokeLater(() -> {
                // sending request to server
                futureResponse = switch (action) {
                    case Completion -> HttpUtils.postCompletionsAsync(prompt);
                    case Comment -> HttpUtils.postCommentAsync(prompt);
                    case Explanation -> HttpUtils.postExplanationAsync(prompt);
                    case TestCodeGen -> HttpUtils.postTestCodeGenAsync(prompt);
                    case Refactor -> HttpUtils.postRefactorAsync(prompt);
                    case Translation -> HttpUtils.postTranslationAsync(prompt);
                    default -> null;
                };

                Objects.requireNonNull(futureResponse).thenAccept((aiCodingResponse) -> {
                    // remove spinning panel
                    processing(action, false);

                    // Any code but SUCCESS shows getMessage as an error card.
                    if (aiCodingResponse.getCode() == Codes.SUCCESS) {

                        switch (action) {
                            case Completion:
                                createCard(new CardProperties().setCode("제안된 코드는 동작에 대해 사용자 검증이 필요하며, 목적에 따라 수정이 필요할 수 있습니다."));
                                break;
                            case Comment:
                            case Explanation:
                            case TestCodeGen:
                            case Refactor:
                            case Translation:
                                // For the conversion actions the selected-code card and combo box
                                // are shown again, since processing cleared them.
                                activateConversion(finalSelectedCode);
                                createCard(new CardProperties().setCode("제안된 내용은 사용자 검증이 필요하며, 하단의 Copy 버튼으로 복사하여 사용할 수 있습니다."));
                                break;
                            default:
                                break;
                        }

                        // Each DataItem becomes one card with the response id. The loop index
                        // numbers completions: with ragMode on and three items, titles run from
                        // "[Completion_rag]  (Suggestion_1)" to "(Suggestion_3)".
                        List<DataItem> dataItems = aiCodingResponse.getData();
                        for (int i = 0; i < dataItems.size(); i++) {
                            String dataText = dataItems.get(i).getText();
                            String resId = aiCodingResponse.getResponseId();
                            final String rag = globals.ragMode ? "_rag" : "";
                            switch (action) {
                                // The action sets the card: Completion and Comment get Accept and
                                // Copy code cards that insert below or above; Explanation gets
                                // Copy and Export in Markdown; TestCodeGen and Refactor get Accept
                                // that replaces; Translation gets Copy and Export as code.
                                case Completion ->
                                        createCard(new CardProperties().setId(resId).setTitle("[%s]  (Suggestion_%d)".formatted(action.name() + rag, i + 1)).setCode(dataText).setAction(Types.INSERT_BOTTOM).setNeedAccept().setNeedCopy().setCodeStyle());
                                case Comment ->
                                        createCard(new CardProperties().setId(resId).setTitle("[%s]".formatted(action.name())).setCode(dataText).setAction(Types.INSERT_TOP).setNeedAccept().setNeedCopy().setCodeStyle());
                                case Explanation ->
                                        createCard(new CardProperties().setId(resId).setTitle("[%s]".formatted(action.name())).setCode(dataText).setNeedCopy().setNeedExport().setMarkdownStyle());
                                case TestCodeGen, Refactor ->
                                        createCard(new CardProperties().setId(resId).setTitle("[%s]".formatted(action.name())).setCode(dataText).setAction(Types.REPLACE).setNeedAccept().setNeedCopy().setCodeStyle());
                                case Translation ->
                                        createCard(new CardProperties().setId(resId).setTitle("[%s]".formatted(action.name())).setCode(dataText).setNeedCopy().setNeedExport().setCodeStyle());
                                default -> {}
                            }

                            if (Configs.DEBUGGING)
                                Notifier.showMessage("[%s] %s".formatted(action.name(), dataText), false);
                        }
                    } else {
                        // On a failure code the conversion actions get their code card back before
                        // the error card, and a notification repeats the message.
                        switch (action) {
                            case Comment:
                            case Explanation:
                            case TestCodeGen:
                            case Refactor:
                            case Translation:
                                activateConversion(finalSelectedCode);
                                break;
                            default:
                                break;
                        }

                        createCard(new CardProperties().setTitle("[%s]".formatted(action.name())).setCode(aiCodingResponse.getMessage()));
                        Notifier.showMessage("Error: " + aiCodingResponse.getMessage(), false);
                    }

                }).exceptionally(throwable -> {
                    processing(action, false); // 예외 발생 시 UI 처리
                    // Stop and Home cancel the request; that is no failure to log or show.
                    if (throwable.getCause() instanceof CancellationException) return null;
                    HttpUtils.postErrorLoggingAsync(Arrays.toString(throwable.getStackTrace()));
                    // Other failures show a system error card titled with the action, after the
                    // stack trace is logged.
                    createCard(new CardProperties().setTitle("[%s]".formatted(action.name())).setCode(Messages.SYSTEM_ERROR_MESSAGE()));
                    return null;
                });
            });

        } else {
            // While busy, the call only shows a notice and changes no cards.
            Notifier.showMessage("먼저 요청한 내용을 처리 중입니다. 잠시만 더 기다려주십시오.", true);
        }
    }

    // update awt component property
    private void redrawPanel() {
        ToolWindowUtils.updateFontSize(cardPanel, cardPanel.getFont());
        cardPanel.revalidate();
        cardPanel.repaint();
    }

    /**
     * With true, marks the state busy right away and adds a status row with a Stop link, followed
     * by the spinner, in a later event-thread task. With false, stops the spinner, sets idle and
     * clears all cards.
     */
    public void processing(Types.ACTION action, boolean isProcessing) {
        var spinner = UIUtils.getInstance();
        if (isProcessing) {
            // setBusy runs before invokeLater so that the idle check in action sees busy at once.
            globals.setBusy();

            ApplicationManager.getApplication().invokeLater(() -> {
                // Create a panel for the link
                JPanel linkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                JLabel label = new JLabel();
                label.setLayout(new BorderLayout());
                label.setText("[%s] preparing an answer...".formatted(action.name()));

                linkPanel.add(label);

                JLabel stopLink = new JLabel("<html><a href=''>[Stop]</a></html>");
                stopLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                stopLink.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Stop returns to the intro. setIntroMessage cancels futureResponse, so
                        // the exceptionally handler returns early without logging or an error
                        // card.
                        spinner.stopSpinner();

                        // clear all cards and set to home
                        globals.setIdle();
                        clearAllCards();
                        setIntroMessage();
                    }
                });
                linkPanel.add(stopLink);
                cardPanel.add(linkPanel);
                // The spinner label comes from the UIUtils singleton and is placed after the
                // status row.
                cardPanel.add(spinner.spinnerLabel);
                spinner.startSpinner();
                redrawPanel();
            });
        } else {
            // The false branch runs from the response callbacks, whichever thread completes the
            // future; the clear itself is queued on the event thread.
            spinner.stopSpinner();
            globals.setIdle();
            clearAllCards();
        }
    }
}
