package com.zenrevan.plugin.corus.utils;

import com.zenrevan.plugin.corus.configs.Globals;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class StringUtils {
  /**
   * JSON Type의 String에서 특수 문자를 변환하는 함수
   * @return 변환된 문자열
   */
  public static String replaceSpecialCharacters(String text) {
    // Pairs of (escaped, literal); order matters: an escaped backslash is first set aside as a NUL
    // character, which escaped text never holds, and put back last, so an escaped "\\n" is not
    // turned into a newline by the pairs between.
    String [] specialCharacters = {"\\\\","\u0000","\\n","\n","\\t","\t","\\\"","\"","\u0000","\\"};
    for (int i=0; i<specialCharacters.length; i+=2){
      String specialChar = specialCharacters[i];
      String replacement = specialCharacters[i+1];
      text = text.replace(specialChar, replacement);
    }
    return text;
  }

  public static String extractFileName(String editorString) {
    String pattern = ".*/(.*?)]";
    Pattern regex = Pattern.compile(pattern);
    Matcher matcher = regex.matcher(editorString);

    if (matcher.find()) {
      return matcher.group(1);
    } else {
      return "";
    }
  }

  /**
   * 텍스트(String)를 마크다운 텍스트 형식인 경우 HTML(String)로 변환 후 리턴하는 함수
   *
   * @param content 텍스트
   * @return 마크다운 텍스트가 HTML로 변경된 텍스트 변환값
   */
  public static String markdownRenderer(String content, String role) {
    try {
      Globals globals = Globals.getInstance();
      MutableDataSet options = new MutableDataSet();
      options.set(Parser.EXTENSIONS, List.of(TablesExtension.create()));
      // Soft line breaks become <br> so single newlines in chat text stay visible.
      options.set(HtmlRenderer.SOFT_BREAK, "<br>\n");
      Parser parser = Parser.builder(options).build();
      HtmlRenderer renderer = HtmlRenderer.builder(options).build();
      String renderingResult = renderer.render(parser.parse(content));
      String styleId;
      // globals.theme must be non-null; any value other than "dark" selects the light styles.
      if (globals.theme.equals("dark")) {
        styleId = (role.equalsIgnoreCase("system") ? "system-chat-dark" : "user-chat-dark");
      } else {
        styleId = (role.equalsIgnoreCase("system") ? "system-chat-light" : "user-chat-light");
      }
      URL imgUrl =  (role.equalsIgnoreCase("system") ? UIUtils.getCorusImageUrl(): UIUtils.getUserImageUrl());
      String html = "<div class='card-wrapper'>"
              + "<div class='%s'><img style='width:15px; height:15px;' src='%s'></div>".formatted(styleId, imgUrl)
              + "<div class='%s'>%s</div>".formatted(styleId, renderingResult)
              + "</div>";

      // Tags fenced code blocks so the header stylesheet can style them and makeHtmlContent can
      // attach copy links.
      html = html.replaceAll("<pre><code", "<pre class='code-block'><code");

      return html;
    } catch (Exception e) {
      e.printStackTrace();
      // On failure the text is shown as it is.
      return content;
    }
  }

  /**
   * 문자열 배열(List)를 HTML(String)로 변환 후 리턴하는 함수
   * @param contents 문자열 배열
   * @return 변환된 HTML(String)
   */
  public static String makeHtmlContent(List<String> contents){
    StringBuilder content = new StringBuilder();
    for (String str : contents){
      content.append(str);
    }
    String html = "<html>\n<head>\n" + UIUtils.makeHtmlHeader() + "</head>\n<body>\n" + content + "</body>\n</html>";
    Document doc = Jsoup.parse(html);
    int idx = 0;
    for (Element codeElement : doc.select("pre")) {
      // idx is read twice but incremented after the second use only, so both placeholders get the
      // same number: 0, then 1, and so on.
      String link = "<p><a id='link-(%d)' href='#' onclick='copyCode(%d)'>copy</a></p>".formatted(idx, idx++);
      codeElement.after(link);
    }
    return doc.toString();
  }

  /**
   * 텍스트(String)로 이루어진 ArrayList를 HTMLDocument로 변경 후 리턴하는 함수
   *
   * @param contents ArrayList로 이루어진 텍스트 및 태그
   * @return HTMLDocument
   */
  public static HTMLDocument makeHtmlDoc(ArrayList<String> contents){
    HTMLEditorKit htmlKit = new HTMLEditorKit();
    HTMLDocument htmlDocument = new HTMLDocument(htmlKit.getStyleSheet());
    try {
      String text = makeHtmlContent(contents);
      htmlKit.read(new StringReader(text), htmlDocument, 0);
    } catch (BadLocationException | IOException e) {
      e.printStackTrace();
    }
    return htmlDocument;
  }

  /**
   * Corus에서 사용한 ID 만드는 함수
   * @return CorusID
   */
  public static String generateConvID() {
    UUID uuid = UUID.randomUUID();
    String[] segments = uuid.toString().split("-");
    // Drops the last UUID segment and cuts the third to 3 characters, e.g.
    // "1b4e28ba-2fa1-11d2-883f-0016..." becomes "1b4e28ba-2fa1-11d-883f".
    return String.format("%s-%s-%s-%s", segments[0], segments[1], segments[2].substring(0, 3), segments[3]);
  }
}
