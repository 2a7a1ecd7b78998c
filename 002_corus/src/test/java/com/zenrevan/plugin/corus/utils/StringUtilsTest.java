/*
 * Checks how StringUtils renders markdown into HTML chat cards, joins cards into a page, and
 * decodes escaped text. The card style depends on the Globals theme and specialEdition fields,
 * which the tests set and then put back because Globals is a shared singleton. The page test
 * parses the output with Jsoup to check copy-link numbering, escaping and the order of linked
 * resources.
 */
package com.zenrevan.plugin.corus.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrevan.plugin.corus.configs.Globals;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

class StringUtilsTest {
    @Test
    void markdownCardTakesTheStyleOfThemeRoleAndEdition() {
        Globals globals = Globals.getInstance();
        // The card class joins role and theme: role "system" with theme "dark" gives
        // system-chat-dark, as the next assertion expects.
        globals.theme = "dark";
        String html = StringUtils.markdownRenderer("**굵게**\n```java\nint a;\n```", "system");
        assertTrue(html.startsWith("<div class='card-wrapper'><div class='system-chat-dark'><img"), html);
        assertTrue(html.contains("<strong>굵게</strong>"), html);
        assertTrue(html.contains("<pre class='code-block'><code class=\"language-java\">int a;"), html);
        // The avatar src comes from UIUtils.getCorusImageUrl, and for the system role it ends in
        // corus-32.png.
        assertTrue(html.contains(UIUtils.getCorusImageUrl().toString()) && html.contains("/icons/corus-32.png"), html);

        globals.theme = "light";
        String user = StringUtils.markdownRenderer("hi", "user");
        assertTrue(user.contains("user-chat-light") && user.contains("/icons/user-32.png"), user);

        // the special edition has its own avatar
        globals.specialEdition = true;
        assertTrue(StringUtils.markdownRenderer("hi", "system").contains("/icons/hr.png"));
        globals.specialEdition = false;
    }

    @Test
    void aCardThatCannotBeRenderedShowsItsTextAndEscapedTextIsDecodedOnce() {
        // A null theme makes rendering fail, and markdownRenderer then returns the input text as
        // it is; finally restores a theme for the other tests.
        Globals.getInstance().theme = null;
        try {
            assertEquals("hi", StringUtils.markdownRenderer("hi", "system"));
        } finally {
            Globals.getInstance().theme = "light";
        }
        // Each escape is decoded once: \" becomes ", \\ becomes one backslash, and \n and \t
        // become newline and tab, so the escaped "\\n" ends as a backslash followed by n, not as a
        // newline.
        assertEquals("print(\"a\\n\")\n\tb\\", StringUtils.replaceSpecialCharacters("print(\\\"a\\\\n\\\")\\n\\tb\\\\"));
    }

    @Test
    void pageLinksItsResourcesAndNumbersTheCopyLinksOfTheCodeBlocks() {
        ArrayList<String> cards = new ArrayList<>(List.of(
                StringUtils.markdownRenderer("```\nx < 1\n```", "system"),
                StringUtils.markdownRenderer("text\n```\ny\n```", "user")));
        // The first card's code block gets index 0 and the second card's gets 1, so the numbering
        // runs across cards in page order, not per card.
        Document page = Jsoup.parse(StringUtils.makeHtmlContent(cards));
        List<String> links = page.select("pre + p > a").stream().map(a -> a.attr("id") + " " + a.attr("onclick")).toList();
        assertEquals(List.of("link-(0) copyCode(0)", "link-(1) copyCode(1)"), links);
        // The < in the code arrives as text, not as the start of a tag.
        assertEquals("x < 1", page.selectFirst("pre").text());

        List<String> sources = new ArrayList<>();
        for (Element e : page.select("link[href], script[src]")) sources.add(e.hasAttr("href") ? e.attr("href") : e.attr("src"));
        // Expected order as the elements appear in the page: Corus CSS, Prism CSS, Prism
        // autoloader, Prism core, then Corus JS.
        assertEquals(List.of(UIUtils.getCorusCSSUrl(), UIUtils.getPrismCSSUrl(), UIUtils.getPrismAutoloaderJSUrl(),
                UIUtils.getPrismCoreJSUrl(), UIUtils.getCorusJSUrl()).stream().map(String::valueOf).toList(), sources);
        // String.valueOf turns a null URL into "null", so this rules out any resource that did not
        // resolve.
        assertTrue(sources.stream().noneMatch("null"::equals));
    }
}
