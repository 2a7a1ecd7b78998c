package com.zenrevan.plugin.corus.actions;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.JBColor;
import com.zenrevan.plugin.corus.configs.Codes;
import com.zenrevan.plugin.corus.configs.Configs;
import com.zenrevan.plugin.corus.configs.Globals;
import com.zenrevan.plugin.corus.request.Prompt;
import com.zenrevan.plugin.corus.utils.FileUtils;
import com.zenrevan.plugin.corus.utils.HttpUtils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/**
 * In-editor completion. Once the user has stopped typing for Configs.TIMER_DELAY ms, or at once
 * through CompletionNowAction, with auto completion on and no request running, up to
 * Configs.TOKEN_LENGTH characters before and after the caret are sent and the suggestion is shown
 * in grey at the caret. TabAction accepts it; typing, moving the caret or deleteSuggestion drops
 * it. At most one suggestion shows at a time.
 */
public class CorusEditorFactoryListener implements EditorFactoryListener {
    /**
     * The constructor sets this, so it is null until the host creates the listener, and the last
     * one created wins.
     */
    private static CorusEditorFactoryListener instance;

    public static CorusEditorFactoryListener getInstance() {
        return instance;
    }

    /**
     * The timer fires once on the EDT. restart() in documentChanged pushes the request back until
     * typing pauses.
     */
    private final Timer typingTimer = new Timer(Configs.TIMER_DELAY, e -> getCompletions());
    private Inlay inlay;
    private String suggestion = "";
    /**
     * Counts the changes of the text; a reply that was asked for before the last change is dropped.
     */
    private int changeCount = 0;
    /**
     * True only while an accepted suggestion is written in. The listeners then neither count the
     * insert as typing nor drop state.
     */
    private boolean accepting = false;

    public CorusEditorFactoryListener() {
        typingTimer.setRepeats(false);
        instance = this;
    }

    @Override
    public void editorCreated(@NotNull EditorFactoryEvent event) {
        Editor editor = event.getEditor();
        editor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent e) {
                // Without this check, accepting would bump changeCount and restart the timer,
                // asking for a completion of the inserted text.
                if (accepting) return;
                changeCount++;
                deleteSuggestion(null);
                typingTimer.restart();
            }
        });
        editor.getCaretModel().addCaretListener(new CaretListener() {
            @Override
            public void caretPositionChanged(@NotNull CaretEvent e) {
                if (!accepting) deleteSuggestion(null);
            }
        });
    }

    public String getSuggestion() {
        return suggestion;
    }

    /**
     * Sends the code around the caret of the editor in focus; the spinner of the widget runs until
     * the reply. An error reply, or a reply to text that has changed since, shows nothing.
     */
    public void getCompletions() {
        Globals globals = Globals.getInstance();
        // The editor in focus when the timer fires may differ from the one typed in, or there may
        // be none.
        Editor editor = DataManager.getInstance().getDataContextFromFocus().getResult().getData(CommonDataKeys.EDITOR);
        // isProcessing keeps a single request in flight. A timer firing meanwhile is dropped, not
        // queued.
        if (editor == null || !globals.autoCodeCompletion || globals.isProcessing) return;

        Document document = editor.getDocument();
        int offset = editor.getCaretModel().getOffset();
        // The change count and the offset are captured now, so the reply can be checked against
        // the text as it was sent.
        int requestedChange = changeCount;
        // Both windows are clamped to the document. For example, at offset 10 the before text is
        // [0, 10) whenever TOKEN_LENGTH is 10 or more.
        String beforeCode = document.getText(new TextRange(Math.max(0, offset - Configs.TOKEN_LENGTH), offset));
        String afterCode = document.getText(new TextRange(offset, Math.min(document.getTextLength(), offset + Configs.TOKEN_LENGTH)));

        globals.setProcessingOn();
        HttpUtils.postCodeCompletionsAsync(new Prompt(FileUtils.getFileName(editor.getProject()), "", beforeCode, afterCode))
                .whenComplete((response, error) -> ApplicationManager.getApplication().invokeLater(() -> {
                    // Processing is turned off before any check, so error and stale replies also
                    // free the next request.
                    globals.setProcessingOff();
                    if (response == null || response.getCode() != Codes.SUCCESS || response.getData() == null
                            || response.getData().isEmpty() || !globals.autoCodeCompletion) return;
                    // If any edit or caret move happened since the request, the reply is dropped.
                    if (requestedChange != changeCount || editor.getCaretModel().getOffset() != offset) return;

                    String text = response.getData().get(0).getText();
                    if (text == null || text.isEmpty()) return;
                    // Any earlier inlay is removed first, so only one suggestion shows.
                    deleteSuggestion(null);
                    suggestion = text;
                    // The inlay keeps its editor and offset, and setAllSuggestion reads both back
                    // from it.
                    inlay = editor.getInlayModel().addInlineElement(offset, new SuggestionRenderer(editor, text));
                }));
    }

    /**
     * Drops the suggestion shown, whichever editor holds it.
     */
    public void deleteSuggestion(Editor editor) {
        if (inlay != null) inlay.dispose();
        inlay = null;
        suggestion = "";
    }

    /**
     * Inserts the whole suggestion at its place and moves the caret behind it.
     */
    public void setAllSuggestion() {
        if (inlay == null || suggestion.isEmpty()) return;
        Editor editor = inlay.getEditor();
        int offset = inlay.getOffset();
        String text = suggestion;
        // The grey inlay is removed before the insert, so it never shows beside the real text.
        deleteSuggestion(null);

        // runWriteCommandAction runs synchronously, so the flag covers the document and caret
        // events of the insert.
        accepting = true;
        try {
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                editor.getDocument().insertString(offset, text);
                editor.getCaretModel().moveToOffset(offset + text.length());
            });
        } finally {
            accepting = false;
        }
    }

    /**
     * Draws the suggestion in grey italics, its first line at the caret and the others below.
     */
    private static class SuggestionRenderer implements EditorCustomElementRenderer {
        private final Editor editor;
        private final String[] lines;

        SuggestionRenderer(Editor editor, String text) {
            this.editor = editor;
            // Tabs are drawn as 4 spaces. The limit -1 keeps trailing empty lines, so "a\n" gives
            // ["a", ""].
            this.lines = text.replace("\t", "    ").split("\n", -1);
        }

        private Font font() {
            return editor.getContentComponent().getFont().deriveFont(Font.ITALIC);
        }

        @Override
        public int calcWidthInPixels(@NotNull Inlay inlay) {
            FontMetrics metrics = editor.getContentComponent().getFontMetrics(font());
            // Only the first line is inline, so it alone sets the width. It is at least 1 px, so
            // an empty first line still gets an inlay.
            return Math.max(1, metrics.stringWidth(lines[0]));
        }

        @Override
        public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
            g.setFont(font());
            FontMetrics metrics = g.getFontMetrics();
            int y = targetRegion.y;
            for (int i = 0; i < lines.length; i++) {
                // Lines after the first start at the left inset of the editor, not at the caret.
                int x = i == 0 ? targetRegion.x : editor.getContentComponent().getInsets().left;
                // The background fill covers the editor text under each line before the grey text
                // is drawn.
                g.setColor(editor.getContentComponent().getBackground());
                g.fillRect(x, y, metrics.stringWidth(lines[i]), targetRegion.height);
                g.setColor(JBColor.GRAY);
                g.drawString(lines[i], x, y + metrics.getAscent());
                y += targetRegion.height;
            }
        }
    }
}
