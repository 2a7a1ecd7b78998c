// Stand-in for the AI coding backend that two IDE plug-ins call (HTTP on this machine only).
// It gives plain heuristic answers computed from each request; it is not a language model.
package standin.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.fasterxml.jackson.databind.JsonNode;
import standin.backend.Lang.Def;

/** Chat conversations kept per user key and conv_id, and the Korean markdown replies composed for them. */
final class ChatAssist {
    private static final Pattern FENCE = Pattern.compile("```([\\w+#.-]*)[ \\t]*\\r?\\n(.*?)```", Pattern.DOTALL);
    private static final Pattern PIECE = Pattern.compile("\\s*\\S+\\s*|\\s+");
    private static final AtomicLong SEQ = new AtomicLong();
    private static final String[][] TASK_WORDS = {{"test", "테스트"}, {"test", "test"}, {"explain", "설명"}, {"explain", "explain"},
            {"comment", "주석"}, {"comment", "comment"}, {"refactor", "리팩터"}, {"refactor", "리팩토링"}, {"refactor", "refactor"},
            {"translate", "번역"}, {"translate", "변환"}, {"translate", "translate"}};

    private record Msg(String role, String content) {}

    private static final class Conv {
        final String id;
        final long createdAt = System.currentTimeMillis(), seq = SEQ.incrementAndGet();
        final List<Msg> messages = Collections.synchronizedList(new ArrayList<>());
        Conv(String id) { this.id = id; }
    }

    private final Map<String, Map<String, Conv>> byUser = new ConcurrentHashMap<>();

    /** Answers the last user message of the request, remembering both sides in the conversation. */
    String reply(String user, JsonNode body) {
        String question = "";
        for (JsonNode m : body.path("messages")) if ("user".equals(m.path("role").asText("user"))) question = m.path("content").asText("");
        String convId = body.hasNonNull("conv_id") && !body.get("conv_id").asText().isBlank() ? body.get("conv_id").asText() : UUID.randomUUID().toString();
        Conv conv = byUser.computeIfAbsent(user, k -> new ConcurrentHashMap<>()).computeIfAbsent(convId, Conv::new);
        int turn;
        String previous = null;
        synchronized (conv.messages) {
            for (Msg m : conv.messages) if (m.role().equals("user")) previous = m.content();
            conv.messages.add(new Msg("user", question));
            turn = (int) conv.messages.stream().filter(m -> m.role().equals("user")).count();
        }
        String answer = compose(question, turn, previous, body.path("file_name").asText(""), body.path("code").asText(""));
        conv.messages.add(new Msg("assistant", answer));
        return answer;
    }

    private static String compose(String question, int turn, String previous, String fileName, String attached) {
        StringBuilder sb = new StringBuilder("**질문**\n\n");
        for (String l : CodeAssist.abbreviate(question.strip(), 300).split("\n")) sb.append("> ").append(l).append('\n');
        sb.append("\n이 대화의 ").append(turn).append("번째 질문입니다.");
        if (previous != null) sb.append(" 직전 질문은 \"").append(CodeAssist.abbreviate(previous.strip().replace('\n', ' '), 40)).append("\"였습니다.");
        sb.append("\n\n");

        Matcher f = FENCE.matcher(question);
        String code = null, tag = "";
        if (f.find()) { tag = f.group(1); code = f.group(2); fileName = ""; }
        else if (!attached.isBlank()) code = attached;
        String q = question.toLowerCase(Locale.ROOT);
        String task = null; // the task whose keyword appears first in the question
        int at = Integer.MAX_VALUE;
        for (String[] k : TASK_WORDS) {
            int i = q.indexOf(k[1]);
            if (i >= 0 && i < at) { at = i; task = k[0]; }
        }
        if (code == null) {
            if (task != null) return sb.append("코드를 ``` 블록으로 메시지에 붙이거나 코드 전송을 켜 주시면 해당 코드로 ")
                    .append(Map.of("test", "테스트 코드를 만들어", "explain", "설명해", "comment", "주석을 달아", "refactor", "리팩터링해",
                            "translate", "다른 언어로 변환해").get(task)).append(" 드리겠습니다.\n").toString();
            return sb.append("질문의 핵심어: ").append(keywords(question)).append("\n\n")
                    .append("구체적인 코드나 오류 메시지를 함께 보내 주시면 더 정확하게 답변할 수 있습니다.\n").toString();
        }
        Lang lang = Lang.detect(tag, fileName, code);
        List<Def> defs = lang.defs(code);
        sb.append("### 코드 분석\n\n- 언어: ").append(lang.name).append('\n');
        if (!fileName.isBlank()) sb.append("- 파일: ").append(fileName).append('\n');
        sb.append("- 줄 수: ").append(CodeAssist.lineCount(code)).append("\n- 정의: ")
                .append(defs.isEmpty() ? "없음" : String.join(", ", defs.stream().map(CodeAssist::describe).toList())).append("\n\n");
        String snippet = defs.isEmpty() ? CodeAssist.abbreviate(code.strip().split("\n")[0], 120) : defs.get(0).sig();
        sb.append("```").append(lang.tag).append('\n').append(snippet).append("\n```\n\n");
        if ("test".equals(task)) sb.append("### 테스트 코드\n\n").append(fence(lang, CodeAssist.tests(code, lang, fileName)));
        else if ("explain".equals(task)) sb.append(CodeAssist.explain(code, lang));
        else if ("comment".equals(task)) sb.append("### 주석\n\n").append(fence(lang, CodeAssist.comment(code, lang)));
        else if ("refactor".equals(task)) sb.append("### 리팩터링 결과\n\n").append(fence(lang, CodeAssist.refactor(code, lang)));
        else if ("translate".equals(task)) {
            Lang dst = q.matches("(?s).*(python|파이썬).*") ? Lang.PYTHON : q.matches("(?s).*(java|자바).*") ? Lang.JAVA
                    : q.contains("sql") ? Lang.SQL : q.matches("(?s).*(\\bc\\b|c언어).*") ? Lang.C : lang == Lang.PYTHON ? Lang.JAVA : Lang.PYTHON;
            sb.append("### ").append(dst.name).append(" 변환\n\n").append(fence(dst, CodeAssist.translate(code, lang, dst, fileName)));
        } else sb.append("질문의 핵심어(").append(keywords(question)).append(")와 관련해 위 코드의 `")
                .append(defs.isEmpty() ? lang.name : defs.get(0).name()).append("` 부분부터 살펴보시길 권합니다.\n");
        return sb.toString();
    }

    private static String fence(Lang lang, String code) {
        return "```" + lang.tag + "\n" + code.stripTrailing() + "\n```\n";
    }

    /** The three longest distinct words of the question, as inline code. */
    private static String keywords(String question) {
        List<String> words = new ArrayList<>();
        for (String w : question.replaceAll("```.*?```", " ").split("[\\s\\p{Punct}]+")) if (w.length() >= 2 && !words.contains(w)) words.add(w);
        words.sort(Comparator.comparingInt(String::length).reversed());
        return words.isEmpty() ? "(없음)" : String.join(", ", words.subList(0, Math.min(3, words.size())).stream().map(w -> "`" + w + "`").toList());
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
