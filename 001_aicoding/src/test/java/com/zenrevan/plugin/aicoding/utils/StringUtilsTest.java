/*
 * Checks how StringUtils renders markdown into themed HTML chat cards and whole pages, and how it
 * decodes escaped text. Globals.theme is static state that the tests set as they need; the test
 * that clears it restores "light" in a finally block.
 */
package com.zenrevan.plugin.aicoding.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.configs.Globals;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StringUtilsTest {
    @BeforeAll
    static void home() throws Exception {
        TestIde.home();
    }

    @Test
    void markdownCardTakesTheStyleOfThemeAndRole() {
        // The theme sets the style class suffix and the role sets its prefix: "system" with "dark"
        // gives system-chat-dark, which opens the card after card-wrapper, followed by the avatar
        // img.
        Globals.getInstance().theme = "dark";
        String html = StringUtils.markdownRenderer("**굵게**\n```java\nint a;\n```", "system");
        assertTrue(html.startsWith("<div class='card-wrapper'><div class='system-chat-dark'><img"), html);
        assertTrue(html.contains("<strong>굵게</strong>"), html);
        // A fenced block tagged java becomes a code element with class language-java inside a pre
        // with class code-block.
        assertTrue(html.contains("<pre class='code-block'><code class=\"language-java\">int a;"), html);
        assertTrue(html.contains(String.valueOf(UIUtils.getSystemImageUrl())), html);

        Globals.getInstance().theme = "light";
        String user = StringUtils.markdownRenderer("hi", "user");
        assertTrue(user.contains("user-chat-light") && user.contains(String.valueOf(UIUtils.getUserImageUrl())), user);
    }

    @Test
    void pageLinksTheStyleSheetsAndGivesEachCodeBlockACopyLink() {
        ArrayList<String> cards = new ArrayList<>(List.of(StringUtils.markdownRenderer("```\nchar c = x < 1 ? 'a' : 'b';\n```", "system")));
        Document page = Jsoup.parse(StringUtils.makeHtmlContent(cards));
        // The anchor in the paragraph right after the pre carries the code text in its href. The
        // less-than sign and the quotes come back intact once Jsoup parses the page.
        assertEquals("char c = x < 1 ? 'a' : 'b';", page.selectFirst("pre + p > a").attr("href"));
        assertNotNull(UIUtils.getSystemCSSUrl());
        assertNotNull(UIUtils.getPrismCoreJSUrl());
        // The first link element of the page is the system style sheet.
        assertEquals(String.valueOf(UIUtils.getSystemCSSUrl()), page.selectFirst("link").attr("href"));
    }

    @Test
    void aCardThatCannotBeRenderedShowsItsText() {
        // A null theme makes the card rendering fail, and the plain input text is returned
        // instead.
        Globals.getInstance().theme = null;
        try {
            assertEquals("hi", StringUtils.markdownRenderer("hi", "system"));
        } finally {
            Globals.getInstance().theme = "light";
        }
    }

    @Test
    void escapedTextIsDecodedOnce() {
        // Each escape is decoded once. The Java literal \\\\n is the text backslash-backslash-n,
        // which becomes backslash-n and not a newline, while \\n becomes a real newline.
        assertEquals("print(\"a\\n\")\n\tb\\", StringUtils.replaceSpecialCharacters("print(\\\"a\\\\n\\\")\\n\\tb\\\\"));
    }

    @Test
    void markdownDocumentRendersTablesInTheSystemStyle() {
        // A markdown table comes out as a table element in a full html document with the
        // system-chat style.
        String html = StringUtils.convertMarkdownContent(new ArrayList<>(List.of("| a | b |\n|---|---|\n| 1 | 2 |")));
        assertTrue(html.startsWith("<html>") && html.contains("<table>") && html.contains("system-chat-"), html);
    }
}
