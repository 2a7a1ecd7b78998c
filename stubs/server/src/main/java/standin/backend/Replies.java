// Stand-in for the AI coding backend that two IDE plug-ins call (HTTP on this machine only).
// Its answers are plain text computed from each request; it is not a language model.
package standin.backend;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The plain answers to code requests, and the chat conversations kept per user key and conv_id. */
final class Replies {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_]\\w*");
    private static final Pattern CALL = Pattern.compile("([A-Za-z_]\\w*)\\s*\\(");
    private static final Pattern FENCE = Pattern.compile("```([\\w+#.-]*)[ \\t]*\\r?\\n(.*?)```", Pattern.DOTALL);
    private static final Pattern PIECE = Pattern.compile("\\s*\\S+\\s*|\\s+");
    private static final Set<String> KEYWORDS = Set.of("return", "if", "else", "for", "while", "def", "class", "new", "int", "void",
            "public", "private", "static", "import");
    private static final AtomicLong SEQ = new AtomicLong();

    private record Msg(String role, String content) {}

    private static final class Conv {
        final String id;
        final long createdAt = System.currentTimeMillis(), seq = SEQ.incrementAndGet();
        final List<Msg> messages = Collections.synchronizedList(new ArrayList<>());
        Conv(String id) { this.id = id; }
    }

    private final Map<String, Map<String, Conv>> byUser = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------- code

    /** The language that the request names, else the one of the file's extension. */
    static String language(String language, String file) {
        if (!language.isBlank()) return language;
        String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "java" -> "Java";
            case "py" -> "Python";
            case "c", "h" -> "C";
            case "cpp", "cc" -> "C++";
            case "js" -> "JavaScript";
            case "ts" -> "TypeScript";
            case "kt" -> "Kotlin";
            case "sql" -> "SQL";
            case "sh" -> "Shell";
            default -> file.contains(".") ? ext : "Text";
        };
    }

    static String marker(String language) {
        return switch (language.toLowerCase(Locale.ROOT)) {
            case "python", "shell", "ruby", "perl", "r" -> "#";
            case "sql", "lua", "haskell" -> "--";
            default -> "//";
        };
    }

    /**
     * Expressions of the names before the caret, the latest first: "b", "b + a", "b + a + add".
     * A name that the caret touches is continued with " + ", a keyword with a space.
     */
    static List<String> complete(String before, String after, int count) {
        String source = before.isBlank() ? after : before;
        List<String> names = new ArrayList<>();
        Matcher m = NAME.matcher(source);
        String touched = "";
        while (m.find()) {
            if (!before.isBlank() && m.end() == before.length()) touched = m.group();
            else if (!KEYWORDS.contains(m.group())) {
                names.remove(m.group());
                names.add(0, m.group());
            }
        }
        if (names.isEmpty()) names.add(source.strip());
        String prefix = touched.isEmpty() ? "" : KEYWORDS.contains(touched) ? " " : " + ";
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            List<String> terms = new ArrayList<>();
            for (int j = 0; j <= i; j++) terms.add(names.get(j % names.size()));
            out.add(prefix + String.join(" + ", terms));
        }
        return out;
    }

    static String explain(String code, String language) {
        String[] lines = code.strip().split("\n");
        return "### " + language + " 코드 설명\n\n- 언어: " + language + "\n- 줄 수: " + lines.length + "\n- 첫 줄: `" + lines[0].strip()
                + "`\n\n" + fence(language.toLowerCase(Locale.ROOT), code);
    }

    /** One comment line indented like the code; over the code too when withCode is set. */
    static String comment(String code, String language, boolean withCode) {
        String line = indent(code) + marker(language) + " " + language + " 코드 " + code.strip().split("\n").length + "줄";
        return withCode ? line + "\n" + code.stripTrailing() : line;
    }

    static String translate(String code, String source, String target) {
        StringBuilder sb = new StringBuilder(source + " → " + target + "\n");
        for (String line : code.stripTrailing().split("\n")) sb.append(marker(target)).append(' ').append(line).append('\n');
        return sb.toString();
    }

    static String tests(String code, String language) {
        Matcher m = CALL.matcher(code);
        String name = m.find() ? m.group(1) : "code", marker = marker(language);
        if (marker.equals("#")) return "def test_" + name + "():\n    " + marker + " " + name + "(...)의 결과를 확인합니다.\n    pass\n";
        return "void " + name + "Test() {\n    " + marker + " " + name + "(...)의 결과를 확인합니다.\n}\n";
    }

    static String refactor(String code, String language) {
        String stripped = code.replaceAll("(?m)[ \\t]+$", "");
        long lines = code.lines().filter(l -> !l.equals(l.stripTrailing())).count();
        return indent(code) + marker(language) + " 줄 끝 공백을 정리했습니다. (" + lines + "줄)\n" + stripped;
    }

    private static String indent(String code) {
        String first = code.lines().filter(l -> !l.isBlank()).findFirst().orElse("");
        return first.substring(0, first.length() - first.stripLeading().length());
    }

    private static String fence(String tag, String code) {
        return "```" + tag + "\n" + code.stripTrailing() + "\n```\n";
    }

    // ---------------------------------------------------------------- chat

    /** Answers the last user message of the request, remembering both sides in the conversation. */
    String reply(String user, JsonNode body) {
        String question = "";
        for (JsonNode m : body.path("messages")) if ("user".equals(m.path("role").asText("user"))) question = m.path("content").asText("");
        String convId = body.hasNonNull("conv_id") && !body.get("conv_id").asText().isBlank() ? body.get("conv_id").asText() : UUID.randomUUID().toString();
        Conv conv = byUser.computeIfAbsent(user, k -> new ConcurrentHashMap<>()).computeIfAbsent(convId, Conv::new);
        int turn;
        synchronized (conv.messages) {
            conv.messages.add(new Msg("user", question));
            turn = (int) conv.messages.stream().filter(m -> m.role().equals("user")).count();
        }
        StringBuilder sb = new StringBuilder("**질문**\n\n");
        for (String l : question.strip().split("\n")) sb.append("> ").append(l).append('\n');
        sb.append("\n이 대화의 ").append(turn).append("번째 질문입니다.\n");
        Matcher f = FENCE.matcher(question);
        String file = body.path("file_name").asText(""), code = body.path("code").asText("");
        if (f.find()) sb.append('\n').append(fence(f.group(1), f.group(2)));
        else if (!code.isBlank()) sb.append("\n파일: ").append(file).append("\n\n").append(fence(file.substring(file.lastIndexOf('.') + 1), code));
        conv.messages.add(new Msg("assistant", sb.toString()));
        return sb.toString();
    }

    /** This user's conversations, newest first, in the topic list shape. */
    List<Map<String, Object>> topics(String user) {
        List<Conv> convs = new ArrayList<>(byUser.getOrDefault(user, Map.of()).values());
        convs.sort(Comparator.comparingLong((Conv c) -> c.createdAt).thenComparingLong(c -> c.seq).reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Conv c : convs) {
            List<Msg> msgs;
            synchronized (c.messages) { msgs = new ArrayList<>(c.messages); }
            String first = msgs.stream().filter(m -> m.role().equals("user")).map(Msg::content).findFirst().orElse("");
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("id", c.id);
            t.put("description", first.length() > 50 ? first.substring(0, Character.isHighSurrogate(first.charAt(49)) ? 49 : 50) : first);
            t.put("totalTokens", msgs.stream().mapToInt(m -> m.content().length()).sum() / 4);
            t.put("contextLength", msgs.size());
            t.put("systemPromptId", "default");
            t.put("modelGroupId", "default");
            t.put("systemPromptList", List.of(Map.of("value", "default", "label", "기본")));
            t.put("modelGroupList", List.of(Map.of("value", "default", "label", "기본 모델")));
            t.put("createdAt", c.createdAt);
            out.add(t);
        }
        return out;
    }

    /** Splits a reply into pieces of a few words each; joined back they give the reply unchanged. */
    static List<String> pieces(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = PIECE.matcher(text);
        StringBuilder cur = new StringBuilder();
        int words = 0;
        while (m.find()) {
            cur.append(m.group());
            if (++words == 3) { out.add(cur.toString()); cur.setLength(0); words = 0; }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }
}
