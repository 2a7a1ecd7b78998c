// Stand-in for the AI coding backend that two IDE plug-ins call (HTTP on this machine only).
// It gives plain heuristic answers computed from each request; it is not a language model.
package standin.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.backend.Lang.Def;
import standin.backend.Lang.Style;

/** Heuristic code answers: completion, comment, explanation, translation, test code and refactoring. */
final class CodeAssist {
    private CodeAssist() {}

    private static final Pattern ASSIGN = Pattern.compile("\\b([A-Za-z_]\\w*)\\s*(?:[-+*/]|:)?=(?!=)");
    private static final Pattern BRANCH = Pattern.compile("(?i)\\b(if|elif|case|when)\\b");
    private static final Pattern LOOP = Pattern.compile("(?i)\\b(for|while|loop|foreach)\\b");
    private static final Pattern PRINT = Pattern.compile("^(System\\.out\\.println|System\\.out\\.print|print|println|printf|puts"
            + "|console\\.log|fmt\\.Println|Console\\.WriteLine)\\s*\\((.*)\\)\\s*;?$");
    private static final Pattern RETURN = Pattern.compile("(?i)^return\\b\\s*(.*?)\\s*;?$");
    private static final Set<String> NOT_VARS = Set.of("if", "for", "while", "return", "int", "var", "let", "const",
            "val", "self", "this", "String", "def", "new", "else");
    private static final Map<String, String> KIND_KO = Map.of("class", "클래스", "method", "메서드", "function", "함수",
            "table", "테이블", "view", "뷰", "query", "참조 테이블", "struct", "구조체", "type", "타입", "procedure", "프로시저");

    // ---------------------------------------------------------------- completion

    /** Up to {@code count} distinct texts to insert at the caret. */
    static List<String> complete(String before, String after, Lang lang, int count) {
        List<String> cands = lang.style == Style.SQL ? sqlCandidates(before, after) : candidates(before, after, lang);
        List<String> out = new ArrayList<>();
        for (String c : cands) if (!c.isBlank() && !out.contains(c) && out.size() < count) out.add(c);
        return out;
    }

    private static List<String> candidates(String before, String after, Lang lang) {
        int nl = before.lastIndexOf('\n');
        String cur = before.substring(nl + 1);
        boolean mid = !cur.isBlank();
        String last = mid ? cur : lastNonBlank(before);
        String t = last.stripTrailing(), ind = indentOf(last), unit = lang.indentUnit(before + "\n" + after), in = ind + unit;
        boolean isComment = t.strip().startsWith(lang.line);
        String ctx = before.isBlank() ? after : before; // names come from the code after the caret when nothing precedes it
        List<Def> defs = lang.defs(ctx);
        Def fn = null, other = null;
        for (Def d : defs) if (d.callable()) { other = fn; fn = d; }
        List<String> vars = recentVars(ctx, fn);
        String label = fn != null ? fn.name() : defs.isEmpty() ? firstWord(t) : defs.get(defs.size() - 1).name();
        List<String> out = new ArrayList<>();

        boolean opener = !isComment && (t.endsWith("{") || lang.style == Style.INDENT && t.endsWith(":")
                || lang.style == Style.SHELL && t.matches(".*\\b(then|do)$"));
        int open = count(t, '(') - count(t, ')');
        boolean dangling = !isComment && !opener && (open > 0 || t.matches(".*(,|\\(|[^=!<>]=|\\+|\\*|/|&&|\\|\\||\\.)$")
                && !t.endsWith("++") && !t.endsWith("//") && !t.endsWith("*/"));
        if (opener) {
            Def here = defs.stream().filter(d -> d.line() == Lang.lineOf(before, before.lastIndexOf(last))).findFirst().orElse(null);
            String close = closer(t, after);
            List<List<String>> bodies = here != null && !here.callable() ? classBodies(lang, here.name(), in, unit)
                    : bodyLines(lang, here != null ? here.call() : (fn != null ? fn.name() + ": " : "")
                    + t.strip().replaceAll("\\s*[{:]$", ""), fn, vars, in);
            for (List<String> b : bodies) {
                List<String> lines = new ArrayList<>(b);
                if (close != null) lines.add(ind + close);
                out.add(emit(mid, cur, "", lines));
            }
        } else if (dangling) {
            String end = ")".repeat(Math.max(open, 0)) + (lang.semi ? ";" : "");
            boolean tight = t.endsWith("(") || t.endsWith(".") || cur.endsWith(" ") || cur.endsWith("\t");
            List<String> args = new ArrayList<>();
            if (t.endsWith(".")) args.addAll(lang == Lang.PYTHON ? List.of("strip()", "lower()", "split()") : List.of("toString()", "length()", "trim()"));
            else if (t.matches(".*(,|\\(|[^=!<>]=|\\+|\\*|/|&&|\\|\\|)$")) {
                vars.stream().filter(v -> !t.matches(".*\\b" + v + "\\s*=.*")).limit(3).forEach(args::add);
                args.add(lang.quote(label));
            } else args.add("");
            for (String a : args) out.add(mid ? (tight || a.isEmpty() ? "" : " ") + a + end : emit(false, cur, "", List.of(in + a + end)));
        }
        // the fallback statements go on a new line, after finishing the caret line when needed
        String term = dangling ? (mid && !out.isEmpty() ? out.get(0) : "") : mid && lang.semi && !isComment && !opener && !t.matches(".*[;{}]$") ? ";" : "";
        for (String s : nextStatements(lang, t, fn, other, vars, label)) out.add(emit(mid, cur, term, List.of(ind + s)));
        return out;
    }

    /** Lines for the body of a block that was just opened (header text, enclosing function, known variables). */
    private static List<List<String>> bodyLines(Lang lang, String head, Def fn, List<String> vars, String in) {
        List<List<String>> out = new ArrayList<>();
        out.add(List.of(in + lang.printText(head)));
        String v = vars.isEmpty() ? null : vars.get(0);
        out.add(List.of(in + (v != null ? lang.printValue(v, v) : lang.printText(head + " done"))));
        out.add(List.of(in + (fn != null && v != null ? lang.ret(v) : lang.comment("TODO: " + head))));
        return out;
    }

    private static List<List<String>> classBodies(Lang lang, String name, String in, String u) {
        String lower = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        if (lang == Lang.PYTHON) return List.of(List.of(in + "def __init__(self):", in + u + "self.name = \"" + name + "\""),
                List.of(in + "def __str__(self):", in + u + "return \"" + name + "\""), List.of(in + lower + "_count = 0"));
        if (lang == Lang.JAVA) return List.of(List.of(in + "public " + name + "() {", in + "}"),
                List.of(in + "@Override", in + "public String toString() {", in + u + "return \"" + name + "\";", in + "}"),
                List.of(in + "private int " + lower + "Count;"));
        if (lang == Lang.JS || lang == Lang.TS) return List.of(List.of(in + "constructor() {", in + u + "this.name = '" + name + "';", in + "}"),
                List.of(in + "toString() {", in + u + "return '" + name + "';", in + "}"), List.of(in + lower + "Count = 0;"));
        return List.of(List.of(in + lang.comment(name + " members")), List.of(in + lang.comment("TODO: " + name)),
                List.of(in + lang.comment(name + " fields")));
    }

    private static List<String> nextStatements(Lang lang, String t, Def fn, Def other, List<String> vars, String label) {
        List<String> out = new ArrayList<>();
        if (!vars.isEmpty()) out.add(lang.printValue(vars.get(0), vars.get(0)));
        if (other != null) out.add(lang.call(other.name(), other.params()));
        if (fn != null && !vars.isEmpty()) out.add(lang.ret(vars.get(0)));
        if (vars.size() > 1) out.add(lang.printValue(vars.get(1), vars.get(1)));
        out.add(lang.printText(label + ": " + abbreviate(t.strip(), 40)));
        out.add(lang.comment("next step after: " + t.strip()));
        out.add(lang.comment("TODO: " + label));
        return out;
    }

    private static String closer(String t, String after) {
        String close = t.endsWith("{") ? "}" : t.endsWith("then") ? "fi" : t.endsWith("do") ? "done" : null;
        return close == null || after.stripLeading().startsWith(close) ? null : close;
    }

    /** Joins lines for insertion at the caret; on a blank caret line the first line reuses the indentation already typed. */
    private static String emit(boolean mid, String cur, String suffix, List<String> lines) {
        StringBuilder sb = new StringBuilder(suffix);
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            if (i == 0 && !mid) sb.append(l.startsWith(cur) ? l.substring(cur.length()) : l.stripLeading());
            else sb.append('\n').append(l);
        }
        return sb.toString();
    }

    private static List<String> sqlCandidates(String before, String after) {
        List<String> tables = new ArrayList<>();
        Map<String, List<String>> columns = new HashMap<>();
        for (Def d : Lang.SQL.defs(before.isBlank() ? after : before)) if (Set.of("table", "view", "query").contains(d.kind())) {
            tables.remove(d.name()); tables.add(0, d.name());
            if (!d.params().isEmpty()) columns.put(d.name(), d.params());
        }
        String stmt = before.substring(before.lastIndexOf(';') + 1).replaceAll("(?m)--.*$", "").strip();
        String low = stmt.toLowerCase(Locale.ROOT), sp = before.isEmpty() || before.endsWith(" ") || before.endsWith("\n") ? "" : " ";
        Matcher from = Pattern.compile("(?i)\\bfrom\\s+([\\w.]+)").matcher(stmt);
        Matcher sel = Pattern.compile("(?i)select\\s+(?:distinct\\s+)?([\\w.]+)(?![\\w.(])").matcher(stmt);
        String tb = from.find() ? from.group(1) : tables.isEmpty() ? null : tables.get(0);
        List<String> cols = columns.getOrDefault(tb, List.of());
        String col = sel.find() ? sel.group(1) : cols.isEmpty() ? "id" : cols.get(0);
        List<String> out = new ArrayList<>();
        if (!stmt.isEmpty()) {
            boolean hasFrom = low.matches("(?s).*\\bfrom\\b.*");
            if (low.startsWith("select") && !hasFrom) {
                String t0 = tables.isEmpty() ? "information_schema.tables" : tables.get(0);
                for (String t : tables) out.add(sp + "FROM " + t + ";");
                out.addAll(List.of(sp + "FROM " + t0 + " WHERE " + col + " IS NOT NULL;", sp + "FROM " + t0 + " LIMIT 10;"));
            } else if (hasFrom && !low.contains("where"))
                out.addAll(List.of(sp + "WHERE " + col + " IS NOT NULL;", sp + "ORDER BY " + col + ";", sp + "LIMIT 10;"));
            else out.addAll(List.of(";", sp + "AND " + col + " IS NOT NULL;", sp + "ORDER BY " + col + ";"));
        }
        String nl = !stmt.isEmpty() ? ";\n" : before.isEmpty() || before.endsWith("\n") ? "" : "\n";
        if (tb != null) {
            out.add(nl + "SELECT " + (cols.isEmpty() ? "*" : String.join(", ", cols)) + " FROM " + tb + " LIMIT 10;");
            out.add(nl + "SELECT COUNT(*) FROM " + tb + ";");
            out.add(nl + "SELECT * FROM " + tb + " WHERE " + col + " IS NOT NULL;");
        }
        String lastLine = lastNonBlank(before.isBlank() ? after : before).strip();
        out.add(nl + "-- next step after: " + lastLine);
        out.add(nl + "SELECT " + Lang.SQL.quote(abbreviate(lastLine, 40)) + " AS previous_line;");
        out.add(nl + "-- TODO: " + abbreviate(lastLine, 40));
        return out;
    }

    private static List<String> recentVars(String code, Def fn) {
        List<String> order = new ArrayList<>();
        Matcher m = ASSIGN.matcher(code);
        while (m.find()) if (!NOT_VARS.contains(m.group(1))) { order.remove(m.group(1)); order.add(m.group(1)); }
        Collections.reverse(order);
        if (fn != null) for (String p : fn.params()) if (!order.contains(p)) order.add(p);
        return order;
    }

    // ---------------------------------------------------------------- comment and explanation

    static String comment(String code, Lang lang) {
        List<Def> defs = lang.defs(code);
        List<String> lines = new ArrayList<>();
        lines.add(lang.name + " 코드 " + lineCount(code) + "줄" + (defs.isEmpty() ? ": 정의 없이 문장으로 이루어져 있습니다."
                : ", 다음을 포함합니다: " + summary(defs)));
        for (Def d : defs) lines.add("- " + KIND_KO.getOrDefault(d.kind(), d.kind()) + " " + describe(d) + " (" + d.line() + "번째 줄)");
        if (defs.isEmpty()) lines.add("첫 문장: " + abbreviate(firstNonBlank(code).strip(), 60));
        lines.add("분기 " + count(BRANCH, code) + "개, 반복 " + count(LOOP, code) + "개");
        String ind = indentOf(firstNonBlank(code));
        StringBuilder sb = new StringBuilder();
        if (lang.style == Style.BRACE) {
            sb.append(ind).append("/**\n");
            for (String l : lines) sb.append(ind).append(" * ").append(l.replace("*/", "* /")).append('\n');
            return sb.append(ind).append(" */").toString();
        }
        for (String l : lines) sb.append(ind).append(lang.comment(l)).append('\n');
        return sb.toString().stripTrailing();
    }

    static String explain(String code, Lang lang) {
        List<Def> defs = lang.defs(code);
        StringBuilder sb = new StringBuilder("### " + lang.name + " 코드 설명: " + (defs.isEmpty() ? "정의 없음" : summary(defs)) + "\n\n");
        if (defs.isEmpty()) sb.append("정의된 이름 없이 ").append(lineCount(code)).append("줄의 문장으로 이루어진 코드입니다.\n\n");
        for (Def d : defs) {
            sb.append("- **").append(KIND_KO.getOrDefault(d.kind(), d.kind())).append("** `").append(describe(d)).append('`');
            if (d.callable()) sb.append(d.params().isEmpty() ? " — 매개변수 없음" : " — 매개변수 " + d.params().size() + "개: " + String.join(", ", d.params()));
            sb.append(" (").append(d.line()).append("번째 줄)\n");
        }
        sb.append("\n- 줄 수: ").append(lineCount(code)).append("\n- 분기: ").append(count(BRANCH, code))
                .append("\n- 반복: ").append(count(LOOP, code)).append("\n\n");
        return sb.append("```").append(lang.tag).append('\n').append(code.stripTrailing()).append("\n```\n").toString();
    }

    private static String summary(List<Def> defs) {
        List<String> parts = new ArrayList<>();
        for (Def d : defs.subList(0, Math.min(5, defs.size()))) parts.add(KIND_KO.getOrDefault(d.kind(), d.kind()) + " " + d.name());
        return String.join(", ", parts) + (defs.size() > 5 ? " 외 " + (defs.size() - 5) + "개" : "");
    }

    static String describe(Def d) { return d.callable() || !d.params().isEmpty() ? d.call() : d.name(); }

    // ---------------------------------------------------------------- translation

    static String translate(String code, Lang src, Lang dst, String fileName) {
        String header = dst.comment(src.name + " → " + dst.name + " 변환" + (blank(fileName) ? "" : " (" + fileName + ")"));
        if (src == dst) return header + "\n" + code;
        String[] lines = code.replace("\r", "").split("\n", -1);
        boolean[] used = new boolean[lines.length];
        List<Def> defs = src.defs(code), fns = new ArrayList<>();
        List<List<String>> bodies = new ArrayList<>();
        for (Def d : defs) {
            if (!d.callable() || used[d.line() - 1]) continue;
            int start = d.line() - 1, end = blockEnd(lines, start, src);
            List<String> body = new ArrayList<>();
            for (int i = start; i <= end; i++) { used[i] = true; if (i > start) body.add(lines[i]); }
            Matcher inline = Pattern.compile("\\{(.*)}|\\)\\s*(?:->.*)?:(.+)$").matcher(lines[start]);
            if (body.isEmpty() && inline.find()) // one-line definition: its statements follow the opening brace or colon
                for (String st : (inline.group(1) != null ? inline.group(1) : inline.group(2)).split(";")) if (!st.isBlank()) body.add(st.strip() + (src.semi ? ";" : ""));
            fns.add(d); bodies.add(body);
        }
        List<String> top = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            int ln = i + 1;
            boolean typeLine = src.style != Style.SQL && defs.stream().anyMatch(d -> d.line() == ln && !d.callable());
            if (!used[i] && !typeLine && !lines[i].strip().matches("[{}();]*|(import|package|#include|using|from)\\b.*")) top.add(lines[i]);
        }
        boolean mainTaken = fns.stream().anyMatch(f -> f.name().equals("main"));
        String base = baseName(fileName, "Translated"), u = "    ";
        StringBuilder sb = new StringBuilder(header).append('\n');
        if (dst == Lang.JAVA) sb.append("public class ").append(base).append(" {\n");
        if (dst == Lang.C) sb.append("#include <stdio.h>\n");
        for (int f = 0; f < fns.size(); f++) {
            Def d = fns.get(f);
            String ps;
            if (dst == Lang.JAVA) ps = String.join(", ", d.params().stream().map(p -> "Object " + p).toList());
            else if (dst == Lang.C) ps = d.params().isEmpty() ? "void" : String.join(", ", d.params().stream().map(p -> "int " + p).toList());
            else if (dst == Lang.SQL) ps = String.join(", ", d.params().stream().map(p -> p + " INT").toList());
            else ps = String.join(", ", d.params());
            String ind = dst == Lang.JAVA ? u + u : u;
            sb.append('\n').append(dst == Lang.JAVA ? u + "public static Object " + d.name() + "(" + ps + ") {\n"
                    : dst == Lang.C ? "int " + d.name() + "(" + ps + ") {\n"
                    : dst == Lang.SQL ? "CREATE FUNCTION " + d.name() + "(" + ps + ")\nRETURNS INT\nBEGIN\n"
                    : "def " + d.name() + "(" + ps + "):\n");
            int[] done = translateBody(sb, bodies.get(f), src, dst, ind, true);
            String fallback = dst == Lang.JAVA ? "return null;" : dst == Lang.C ? "return 0;" : dst == Lang.SQL ? "RETURN NULL;" : "pass";
            if (done[1] == 0 && (dst != Lang.PYTHON || done[0] == 0)) sb.append(ind).append(fallback).append('\n');
            sb.append(dst == Lang.JAVA ? u + "}\n" : dst == Lang.C ? "}\n" : dst == Lang.SQL ? "END;\n" : "");
        }
        if (!top.isEmpty() || fns.isEmpty()) {
            if (dst == Lang.JAVA) sb.append('\n').append(u).append(mainTaken ? "static void topLevel() {\n" : "public static void main(String[] args) {\n");
            else if (dst == Lang.C) sb.append('\n').append(mainTaken ? "void top_level(void) {\n" : "int main(void) {\n");
            else if (dst == Lang.PYTHON) sb.append("\n\nif __name__ == \"__main__\":\n");
            else sb.append('\n');
            String ind = dst == Lang.JAVA ? u + u : dst == Lang.SQL ? "" : u;
            int[] done = translateBody(sb, top, src, dst, ind, false);
            if (dst == Lang.JAVA) sb.append(u).append("}\n");
            else if (dst == Lang.C) sb.append(mainTaken ? "" : u + "return 0;\n").append("}\n");
            else if (dst == Lang.PYTHON && done[0] == 0) sb.append(u).append("pass\n");
            else if (dst == Lang.SQL && done[0] == 0)
                sb.append("SELECT ").append(dst.quote(base)).append(" AS source, ").append(lineCount(code)).append(" AS line_count;\n");
        }
        if (dst == Lang.JAVA) sb.append("}\n");
        return sb.toString();
    }

    /** Writes source lines as comments plus easy translations; returns {statements written, returns written}. */
    private static int[] translateBody(StringBuilder sb, List<String> body, Lang src, Lang dst, String ind, boolean inFunction) {
        int[] done = new int[2];
        for (String l : body) {
            String s = l.strip();
            if (s.isEmpty() || s.matches("[{}();]*")) continue;
            sb.append(ind).append(dst.comment(s)).append('\n');
            Matcher p = PRINT.matcher(s), r = RETURN.matcher(s), e = Pattern.compile("^echo\\s+(.+)$").matcher(s);
            String out = null;
            if (p.matches() || src == Lang.SHELL && e.matches()) {
                List<String> args = new ArrayList<>(Lang.splitTopLevel(p.matches() ? p.group(2) : e.group(1).startsWith("\"") ? e.group(1) : "\"" + e.group(1) + "\""));
                if (p.matches() && p.group(1).equals("printf") && args.size() > 1) args.remove(0);
                args.replaceAll(a -> expr(a.strip().replaceAll("\\\\n\"$", "\""), dst));
                out = dst == Lang.C && args.size() > 1 ? "printf(\"" + String.join(" ", args.stream().map(a -> a.startsWith("\"") ? "%s" : "%d").toList())
                        + "\\n\", " + String.join(", ", args) + ");"
                        : dst.print(dst == Lang.PYTHON || dst == Lang.SQL ? String.join(", ", args) : dst == Lang.C ? args.get(0) : String.join(" + \" \" + ", args));
            } else if (r.matches() && inFunction && !r.group(1).isEmpty()) {
                out = dst.ret(expr(r.group(1), dst));
                done[1]++;
            }
            if (out != null) { sb.append(ind).append(out).append('\n'); done[0]++; }
        }
        return done;
    }

    /** Converts literals and boolean operators of an expression to the target language. */
    private static String expr(String e, Lang dst) {
        StringBuilder sb = new StringBuilder();
        Matcher lit = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'").matcher(e);
        int at = 0;
        while (true) { // rewrite only the parts outside string literals
            boolean found = lit.find();
            String c = e.substring(at, found ? lit.start() : e.length());
            sb.append(dst == Lang.PYTHON ? c.replaceAll("\\btrue\\b", "True").replaceAll("\\bfalse\\b", "False")
                    .replaceAll("\\b(null|NULL|nil)\\b", "None").replaceAll("\\s*&&\\s*", " and ").replaceAll("\\s*\\|\\|\\s*", " or ")
                    : c.replaceAll("\\bTrue\\b", dst == Lang.C ? "1" : "true").replaceAll("\\bFalse\\b", dst == Lang.C ? "0" : "false")
                    .replaceAll("\\bNone\\b", dst == Lang.C || dst == Lang.SQL ? "NULL" : "null")
                    .replaceAll("\\band\\b", dst == Lang.SQL ? "AND" : "&&").replaceAll("\\bor\\b", dst == Lang.SQL ? "OR" : "||"));
            if (!found) break;
            String l = lit.group(), inner = l.substring(1, l.length() - 1);
            if (dst == Lang.SQL && l.startsWith("\"")) l = "'" + inner.replace("'", "''") + "'";
            else if (dst != Lang.SQL && dst != Lang.PYTHON && l.startsWith("'") && (dst != Lang.C || inner.length() != 1)) l = "\"" + inner.replace("\"", "\\\"") + "\"";
            sb.append(l);
            at = lit.end();
        }
        return sb.toString();
    }

    private static int blockEnd(String[] lines, int start, Lang src) {
        if (src.style == Style.INDENT) {
            int ind = indentOf(lines[start]).length(), end = start;
            for (int i = start + 1; i < lines.length; i++) {
                if (lines[i].isBlank()) continue;
                if (indentOf(lines[i]).length() <= ind) break;
                end = i;
            }
            return end;
        }
        if (src.style == Style.SQL) {
            boolean block = false;
            for (int i = start; i < lines.length; i++) {
                String up = lines[i].strip().toUpperCase(Locale.ROOT);
                if (up.matches(".*\\bBEGIN\\b.*")) block = true;
                if (block ? up.startsWith("END") : up.endsWith(";")) {
                    while (i + 1 < lines.length && lines[i + 1].strip().startsWith("$$")) i++;
                    return i;
                }
            }
            return lines.length - 1;
        }
        int depth = 0;
        boolean opened = false;
        for (int i = start; i < lines.length; i++) {
            for (char c : lines[i].toCharArray()) { if (c == '{') { depth++; opened = true; } else if (c == '}') depth--; }
            if (opened && depth <= 0) return i;
            if (!opened && i > start && !lines[i].isBlank() && !lines[i].strip().startsWith("{")) return start;
        }
        return opened ? lines.length - 1 : start;
    }

    // ---------------------------------------------------------------- test code

    static String tests(String code, Lang lang, String fileName) {
        List<Def> defs = lang.defs(code);
        List<Def> fns = defs.stream().filter(Def::callable).toList();
        String first = abbreviate(firstNonBlank(code).strip(), 60), mod = baseName(fileName, "");
        StringBuilder sb = new StringBuilder();
        if (lang == Lang.JAVA) {
            String cls = defs.stream().filter(d -> d.kind().equals("class")).map(Def::name).findFirst().orElse(baseName(fileName, "Snippet"));
            sb.append("import org.junit.jupiter.api.Test;\n\nimport static org.junit.jupiter.api.Assertions.*;\n\nclass ").append(cls).append("Test {\n");
            List<Def> methods = fns.stream().filter(d -> !d.name().equals(cls)).toList();
            for (Def m : methods) {
                sb.append("\n    @Test\n    void ").append(m.name()).append("Test() {\n        // ").append(m.sig()).append('\n');
                String args = String.join(", ", Lang.splitTopLevel(m.rawParams()).stream().filter(s -> !s.isBlank()).map(CodeAssist::javaDefault).toList());
                if (m.sig().matches(".*\\bprivate\\b.*")) sb.append("        // private 메서드는 공개 메서드를 통해 검증합니다.\n        assertNotNull(").append(cls).append(".class);\n");
                else if (m.sig().matches(".*\\bstatic\\b.*")) sb.append("        assertDoesNotThrow(() -> ").append(cls).append('.').append(m.name()).append('(').append(args).append("));\n");
                else sb.append("        ").append(cls).append(" target = new ").append(cls).append("();\n        assertDoesNotThrow(() -> target.")
                        .append(m.name()).append('(').append(args).append("));\n");
                sb.append("    }\n");
            }
            if (methods.isEmpty()) sb.append("\n    @Test\n    void snippetTest() {\n        // ").append(first).append("\n        assertTrue(true);\n    }\n");
            return sb.append("}\n").toString();
        }
        if (lang == Lang.PYTHON) {
            List<String> topNames = defs.stream().filter(d -> d.indent().isEmpty()).map(Def::name).toList();
            sb.append("import pytest\n\n");
            sb.append(mod.isEmpty() || topNames.isEmpty() ? "# 테스트 대상 모듈을 import 하세요.\n"
                    : "from " + mod + " import " + String.join(", ", topNames) + "\n");
            for (Def d : defs) {
                if (d.name().startsWith("__")) continue;
                Def owner = owner(defs, d);
                sb.append("\n\ndef test_").append(d.name().toLowerCase(Locale.ROOT)).append("():\n    # ").append(d.sig()).append('\n')
                        .append(owner != null ? "    assert hasattr(" + owner.name() + ", \"" + d.name() + "\")\n"
                                : d.callable() ? "    assert callable(" + d.name() + ")\n" : "    assert " + d.name() + " is not None\n");
            }
            if (defs.isEmpty()) sb.append("\n\ndef test_").append(mod.isEmpty() ? "snippet" : mod.toLowerCase(Locale.ROOT).replaceAll("\\W", "_"))
                    .append("():\n    # ").append(first).append("\n    assert True\n");
            return sb.toString();
        }
        List<Def> targets = defs.stream().filter(d -> !d.name().equals("main")).toList();
        if (targets.isEmpty()) targets = List.of(new Def("function", mod.isEmpty() ? "snippet" : mod.replaceAll("\\W", "_"), List.of(), "", 1, first, ""));
        if (lang == Lang.C || lang == Lang.CPP) {
            sb.append("#include <assert.h>\n#include <stdio.h>\n");
            for (Def d : targets) sb.append("\n/* ").append(d.sig().replace("*/", "* /")).append(" */\nstatic void test_").append(d.name())
                    .append("(void) {\n    assert(").append(d.callable() && !defs.isEmpty() ? d.name() + " != 0" : "1").append(");\n}\n");
            sb.append("\nint main(void) {\n");
            for (Def d : targets) sb.append("    test_").append(d.name()).append("();\n");
            return sb.append("    puts(\"all tests passed\");\n    return 0;\n}\n").toString();
        }
        if (lang == Lang.JS || lang == Lang.TS) {
            sb.append("describe('").append(mod.isEmpty() ? lang.name : mod).append("', () => {\n");
            for (Def d : targets) {
                Def owner = owner(defs, d);
                String subject = owner != null ? owner.name() + ".prototype." + d.name() : d.name();
                sb.append("  test('").append(d.name()).append("', () => {\n    // ").append(d.sig()).append("\n    ")
                        .append(defs.isEmpty() ? "expect(true).toBe(true);" : "expect(typeof " + subject + ").toBe('function');").append("\n  });\n");
            }
            return sb.append("});\n").toString();
        }
        if (lang == Lang.GO) {
            sb.append("package main\n\nimport \"testing\"\n");
            for (Def d : targets) sb.append("\nfunc Test").append(capitalize(d.name())).append("(t *testing.T) {\n\t// ").append(d.sig())
                    .append("\n\tt.Log(\"checking ").append(describe(d).replace("\"", "'")).append("\")\n}\n");
            return sb.toString();
        }
        if (lang == Lang.SQL) {
            for (Def d : targets) {
                String nulls = String.join(", ", Collections.nCopies(d.params().size(), "NULL"));
                sb.append("-- test: ").append(describe(d)).append('\n').append(d.kind().equals("function") ? "SELECT " + d.name() + "(" + nulls + ") AS result;"
                        : d.kind().equals("procedure") ? "CALL " + d.name() + "(" + nulls + ");"
                        : defs.isEmpty() || !Set.of("table", "view", "query").contains(d.kind()) ? "SELECT 1 AS ok;"
                        : "SELECT COUNT(*) AS row_count FROM " + d.name() + ";").append("\n\n");
            }
            return sb.toString().stripTrailing() + "\n";
        }
        for (Def d : targets) sb.append(lang.comment("test: " + d.sig())).append('\n').append(lang.printText("test " + d.name())).append("\n\n");
        return sb.toString().stripTrailing() + "\n";
    }

    private static String javaDefault(String param) {
        String s = param.replaceAll("@\\w+\\s*|\\bfinal\\s+", "").strip();
        String type = s.contains(" ") ? s.substring(0, s.lastIndexOf(' ')).strip() : s;
        if (type.endsWith("[]") || type.endsWith("...")) return "new " + type.replace("...", "[]").replaceFirst("\\[]$", "[0]");
        return switch (type) {
            case "int", "long", "short", "byte" -> "0";
            case "double", "float" -> "0.0";
            case "boolean" -> "false";
            case "char" -> "'a'";
            case "String" -> "\"\"";
            default -> "null";
        };
    }

    private static Def owner(List<Def> defs, Def d) {
        Def owner = null;
        for (Def o : defs) {
            if (o.line() >= d.line()) break;
            if (!o.callable() && o.indent().length() < d.indent().length()) owner = o;
        }
        return owner;
    }

    // ---------------------------------------------------------------- refactor

    static String refactor(String code, Lang lang) {
        List<String> done = new ArrayList<>();
        String s = code.replace("\r\n", "\n");
        s = step(s, s.replace("\t", "    "), "탭을 공백 4칸으로 변경", done);
        s = step(s, s.replaceAll("(?m)[ \\t]+$", ""), "줄 끝 공백 제거", done);
        s = step(s, s.replaceAll("\n{3,}", "\n\n"), "연속된 빈 줄을 한 줄로 합침", done);
        if (lang.style != Style.SQL && lang.style != Style.SHELL)
            s = step(s, s.replaceAll(compound("[-+]", OPERAND + "(?:[ \\t]*[*/%][ \\t]*" + OPERAND + ")*"), "$1$2 $3= $4$5")
                    .replaceAll(compound("[*/]", OPERAND), "$1$2 $3= $4$5"), "x = x + y 형태를 복합 대입(+=, -=, *=, /=)으로 변경", done);
        s = step(s, s.replaceAll("\\bif\\s*\\(\\s*([^()\\n]+?)\\s*==\\s*true\\s*\\)", "if ($1)")
                .replaceAll("(?m)\\bif\\s+([^\\n]+?)\\s*==\\s*True\\s*:", "if $1:"), "불필요한 '== true' 비교 제거", done);
        return lang.comment("리팩터링: " + (done.isEmpty() ? "변경 사항 없음 (no changes needed)" : String.join(", ", done))) + "\n" + s;
    }

    private static final String OPERAND = "(?:[\\w.]+|\"[^\"\\n]*\")";

    /** Matches "x = x OP rest" on a whole line, with rest safe to move behind a compound assignment. */
    private static String compound(String ops, String rest) {
        return "(?m)^([ \\t]*)([A-Za-z_][\\w.]*)[ \\t]*=[ \\t]*\\2[ \\t]*(" + ops + ")[ \\t]*(" + rest + ")[ \\t]*(;?)$";
    }

    private static String step(String before, String after, String what, List<String> done) {
        if (!after.equals(before)) done.add(what);
        return after;
    }

    // ---------------------------------------------------------------- small helpers

    static boolean blank(String s) { return s == null || s.isBlank(); }

    static String lastNonBlank(String code) {
        String[] lines = code.split("\n");
        for (int i = lines.length - 1; i >= 0; i--) if (!lines[i].isBlank()) return lines[i];
        return "";
    }

    private static String firstNonBlank(String code) {
        for (String l : code.split("\n")) if (!l.isBlank()) return l;
        return "";
    }

    static String indentOf(String line) { return line.substring(0, line.length() - line.stripLeading().length()); }

    static int lineCount(String code) { return code.strip().isEmpty() ? 0 : code.strip().split("\n").length; }

    private static int count(String s, char c) { return (int) s.chars().filter(x -> x == c).count(); }

    private static int count(Pattern p, String s) { return (int) p.matcher(s).results().count(); }

    static String abbreviate(String s, int max) { return s.length() <= max ? s : s.substring(0, max) + "…"; }

    private static String firstWord(String s) {
        Matcher m = Pattern.compile("[A-Za-z_]\\w*").matcher(s);
        return m.find() ? m.group() : "code";
    }

    private static String capitalize(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    /** File name without folder and extension; as a class name (capitalized words) when a fallback class name is given. */
    static String baseName(String fileName, String fallback) {
        if (blank(fileName)) return fallback;
        String b = fileName.replace('\\', '/').replaceAll(".*/", "").replaceAll("\\.[^.]*$", "");
        if (fallback.isEmpty()) return b;
        StringBuilder sb = new StringBuilder();
        for (String part : b.split("[^A-Za-z0-9]+")) sb.append(capitalize(part));
        return sb.length() == 0 || Character.isDigit(sb.charAt(0)) ? fallback : sb.toString();
    }
}
