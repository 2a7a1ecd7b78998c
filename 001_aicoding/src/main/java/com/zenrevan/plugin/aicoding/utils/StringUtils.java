package com.zenrevan.plugin.aicoding.utils;

import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.notifications.Notifier;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Static helpers for turning chat text into HTML cards, copying and saving text, and generating
 * conversation IDs.
 */
public class StringUtils {

    /**
     * Turns escaped sequences back into real characters, pairing each entry at an even index with
     * the one after it. Order matters: "\\\\" is first set aside as a NUL character, which escaped
     * text never holds, and put back as one backslash last, so "\\\\n" stays a backslash and an n.
     */
    public static String replaceSpecialCharacters(String text) {
        String[] specialCharacters = {"\\\\", "\u0000", "\\n", "\n", "\\t", "\t", "\\\"", "\"", "\u0000", "\\"};
        for (int i = 0; i < specialCharacters.length; i += 2) {
            String specialChar = specialCharacters[i];
            String replacement = specialCharacters[i + 1];
            text = text.replace(specialChar, replacement);
        }
        return text;
    }

    /**
     * Returns the text between the last '/' and the following ']', e.g. "[src/main/App.java]"
     * gives "App.java". Returns "" when there is no match.
     */
    public static String extractFileName(String editorString) {
        // 패턴 작성
        String pattern = ".*/(.*?)]";

        // 패턴 컴파일
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(editorString);
        if (matcher.find()) {
            return matcher.group(1);  // 파일 이름만 추출
        }

        return "";
    }

    /**
     * Renders one chat message as a card: avatar cell plus body cell, both styled by theme and
     * role. Any role other than "system" is treated as the user.
     */
    public static String markdownRenderer(String content, String role) {
        try {
            Globals globals = Globals.getInstance();

            MutableDataSet options = new MutableDataSet();
            // 테이블 확장 추가
            options.set(Parser.EXTENSIONS, List.of(TablesExtension.create()));
            // 브라우저처럼 줄튕김
            options.set(HtmlRenderer.SOFT_BREAK, "<br>\n");

            // 마크다운 -> HTML
            Parser parser = Parser.builder(options).build();
            HtmlRenderer renderer = HtmlRenderer.builder(options).build();
            String renderingResult = renderer.render(parser.parse(content));

            String styleId;

            // 시스템과 사용자 구분
            if (globals.theme.equals("dark")) {
                styleId = role.equalsIgnoreCase("system") ? "system-chat-dark" : "user-chat-dark";
            } else {
                styleId = role.equalsIgnoreCase("system") ? "system-chat-light" : "user-chat-light";
            }

            URL imgUrl = role.equalsIgnoreCase("system") ? UIUtils.getSystemImageUrl() : UIUtils.getUserImageUrl();
            // In this edition, a message made only of 1 to 10 dots swaps the avatar for an
            // animation frame. Lengths 1-4 give frame 0 and lengths 5-10 give frame 1, since
            // length/5 is 0 only below 5.
            if (globals.specialEdition.equals("Morgan")) {
                List<String> dotPatterns = new ArrayList<>();
                for (int i = 1; i <= 10; i++) {
                    dotPatterns.add(".".repeat(i));
                }

                if (dotPatterns.contains(content)) {
                    if ((content.length()/5) == 0) {
                        imgUrl = UIUtils.getAnimationImageUrl(0);
                    } else {
                        imgUrl = UIUtils.getAnimationImageUrl(1);
                    }
                }
            }

            // HTML TAG를 이용해서 간단한 div card 형식의 UI 구현
            String html = "<div class='card-wrapper'>"
                    + "<div class='%s'><img style='width:16px; height:16px;' src='%s'></div>".formatted(styleId, imgUrl)
                    + "<div class='%s'>%s</div>".formatted(styleId, renderingResult)
                    + "</div>";

            // Tags fenced code blocks so the stylesheet can target them; the plain "<pre><code"
            // prefix has no regex metacharacters.
            html = html.replaceAll("<pre><code", "<pre class='code-block'><code");

            return html;
        } catch (Exception e) {
            HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
            // 실패 시 원문 그대로 표시
            return content;
        }
    }

    // 마크다운을 HTML 문서로 변환
    public static String convertMarkdownContent(List<String> contents) {
        StringBuilder content = new StringBuilder();
        for(String str : contents) {
            content.append(str);
        }

        MutableDataSet options = new MutableDataSet();
        // 테이블 확장 추가
        options.set(Parser.EXTENSIONS, List.of(TablesExtension.create()));
        // 브라우저처럼 줄튕김
        options.set(HtmlRenderer.SOFT_BREAK, "<br>\n");

        // 마크다운 -> HTML
        Parser parser = Parser.builder(options).build();
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();
        String renderingResult = renderer.render(parser.parse(content.toString()));

        Globals globals = Globals.getInstance();

        String styleId;
        // Every card here uses the system style, whatever role produced the text.
        if (globals.theme.equals("dark")) {
            styleId = "system-chat-dark";
        } else {
            styleId = "system-chat-light";
        }

        String bodyContent = "<div class='card-wrapper'>"
                + "<div class='%s'>%s</div>".formatted(styleId, renderingResult)
                + "</div>";

        bodyContent = bodyContent.replaceAll("<pre><code", "<pre class='code-block'><code");

        String html = "<html>\n<head>\n" +
                UIUtils.makeHtmlHeader() +
                "</head>\n<body>\n" +
                bodyContent +
                "</body>\n</html>";

        return html;
    }

    /**
     * Wraps already-rendered HTML in a full page and adds a "copy" link after each <pre>. The link
     * target is the inner HTML of the block's <code> element, with its apostrophes escaped so they
     * do not end the quoted attribute.
     */
    public static String makeHtmlContent(List<String> contents) {
        StringBuilder content = new StringBuilder();
        for(String str : contents) {
            content.append(str);
        }
        String html = "<html>\n<head>\n" +
                        UIUtils.makeHtmlHeader() +
                        "</head>\n<body>\n" +
                        content +
                        "</body>\n</html>";
        Document doc = Jsoup.parse(html);
        for(Element codeElement : doc.select("pre")) {
            String link = "<p><a href='%s'>copy</a></p>".formatted(codeElement.getElementsByTag("code").html().replace("'", "&#39;"));
            codeElement.after(link);
        }
        return doc.toString();
    }

    /**
     * Builds an ID of 8-4-3-4 hex characters by cutting the third UUID group to 3 characters and
     * dropping the last group, e.g. "1a2b3c4d-5e6f-4a7b-8c9d". This keeps fewer random bits than a
     * full UUID.
     */
    public static String generateConvID() {
        // Generate a random UUID
        UUID uuid = UUID.randomUUID();

        // Split the UUID into segments
        String[] segments = uuid.toString().split("-");
        // Custom split (8-4-3-4)
        return String.format("%s-%s-%s-%s", segments[0], segments[1], segments[2].substring(0, 3), segments[3]);
    }

    public static void copy2Clipboard(String text) {
        // Copy code to clipboard
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection stringSelection = new StringSelection(text);
        clipboard.setContents(stringSelection, null);
        Notifier.showMessage("클립보드에 복사되었습니다.", true);
    }

    /**
     * Opens a save dialog and writes the text plus a line separator. An existing file is
     * overwritten, and cancelling writes nothing.
     */
    public static void save(String text) {
        JFrame frame = new JFrame("Export Content");

        JPanel card = new JPanel();
        frame.getContentPane().add(card);
        card.setLayout(new BorderLayout());

        JFileChooser fileChooser = new JFileChooser();
        int userSelection = fileChooser.showSaveDialog(frame);
        frame.dispose();

        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            try (PrintWriter writer = new PrintWriter(fileToSave)) {
                writer.println(text);
                Notifier.showMessage("File saved successfully.", true);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                Notifier.showMessage("Error saving file.", true);
            }
        }
    }
}
