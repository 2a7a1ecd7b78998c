// Stand-in for the AI coding backend that two IDE plug-ins call (HTTP on this machine only).
// It gives plain heuristic answers computed from each request; it is not a language model.
package standin.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the heuristics need to know about a language: comments, printing, and how definitions look. */
final class Lang {
    enum Style { BRACE, INDENT, SQL, SHELL }

    /** A definition found in code: kind (class, method, function, table, ...), name, parameter names, 1-based line. */
    record Def(String kind, String name, List<String> params, String rawParams, int line, String sig, String indent) {
        boolean callable() { return Set.of("method", "function", "procedure").contains(kind); }
        String call() { return name + "(" + String.join(", ", params) + ")"; }
    }

    private static final int M = Pattern.MULTILINE;
    private static final String CALL = "^[ \\t]*(?:[\\w@]+[ \\t]+)*(?<t>[\\w<>\\[\\],.?:]+)[ \\t*&]+(?<n>\\w+(?:::\\w+)?)[ \\t]*"
            + "\\((?<p>[^)]*)\\)[ \\t]*(?:const[ \\t]*)?(?:throws[ \\t][\\w., \\t]+)?(?:\\{.*)?$";
    private static final String STRUCT = "^[ \\t]*(?:typedef[ \\t]+)?(?<k>struct|class|union)[ \\t]+(?<n>\\w+)[^;\\n]*\\{";
    private static final Set<String> KEYWORDS = Set.of("if", "for", "while", "switch", "catch", "return", "new", "else",
            "sizeof", "synchronized", "throw", "function", "do", "try", "elif", "with", "not", "and", "or", "in", "is",
            "case", "true", "false", "null", "None", "True", "False", "self", "this", "void", "const", "await");

    final String name, tag, line;
    final Style style;
    final boolean semi, typeFirst;
    private final String printExpr, printValue;
    private final List<Object[]> defPatterns = new ArrayList<>(); // {kind, Pattern}

    private Lang(String name, String tag, String line, Style style, boolean semi, boolean typeFirst,
                 String printExpr, String printValue, Object... kindAndRegex) {
        this.name = name; this.tag = tag; this.line = line; this.style = style; this.semi = semi;
        this.typeFirst = typeFirst; this.printExpr = printExpr; this.printValue = printValue;
        for (int i = 0; i < kindAndRegex.length; i += 2) {
            String re = (String) kindAndRegex[i + 1];
            defPatterns.add(new Object[]{kindAndRegex[i], Pattern.compile(re, re.startsWith("(?i)") ? M | Pattern.CASE_INSENSITIVE : M)});
        }
    }

    static final Lang JAVA = new Lang("Java", "java", "//", Style.BRACE, true, true,
            "System.out.println(%s);", "System.out.println(\"%s: \" + %s);",
            "class", "^[ \\t]*(?:[\\w@]+[ \\t]+)*(?:class|interface|enum|record)[ \\t]+(?<n>\\w+)", "method", CALL);
    static final Lang C = new Lang("C", "c", "//", Style.BRACE, true, true,
            "printf(\"%%d\\n\", %s);", "printf(\"%s: %%d\\n\", %s);", "struct", STRUCT, "function", CALL);
    static final Lang CPP = new Lang("C++", "cpp", "//", Style.BRACE, true, true,
            "std::cout << %s << std::endl;", "std::cout << \"%s: \" << %s << std::endl;", "class", STRUCT, "function", CALL);
    static final Lang PYTHON = new Lang("Python", "python", "#", Style.INDENT, false, false,
            "print(%s)", "print(\"%s:\", %s)",
            "class", "^[ \\t]*class[ \\t]+(?<n>\\w+)", "function", "^[ \\t]*(?:async[ \\t]+)?def[ \\t]+(?<n>\\w+)[ \\t]*\\((?<p>[^)]*)\\)");
    private static final Object[] JS_DEFS = {
            "class", "^[ \\t]*(?:export[ \\t]+)?(?:default[ \\t]+)?class[ \\t]+(?<n>\\w+)",
            "function", "function\\*?[ \\t]*(?<n>\\w+)[ \\t]*\\((?<p>[^)]*)\\)",
            "function", "(?:const|let|var)[ \\t]+(?<n>\\w+)[ \\t]*=[ \\t]*(?:async[ \\t]*)?\\((?<p>[^)]*)\\)[^=\\n]*=>",
            "method", "^[ \\t]*(?:(?:public|private|protected|static|async|get|set)[ \\t]+)*(?<n>\\w+)[ \\t]*\\((?<p>[^)]*)\\)[ \\t]*(?::[ \\t]*[\\w<>\\[\\]|]+[ \\t]*)?\\{"};
    static final Lang JS = new Lang("JavaScript", "javascript", "//", Style.BRACE, true, false,
            "console.log(%s);", "console.log(\"%s:\", %s);", JS_DEFS);
    static final Lang TS = new Lang("TypeScript", "typescript", "//", Style.BRACE, true, false,
            "console.log(%s);", "console.log(\"%s:\", %s);", JS_DEFS);
    static final Lang GO = new Lang("Go", "go", "//", Style.BRACE, false, false,
            "fmt.Println(%s)", "fmt.Println(\"%s:\", %s)",
            "type", "^type[ \\t]+(?<n>\\w+)[ \\t]+(?:struct|interface)", "function", "^func[ \\t]+(?:\\([^)]*\\)[ \\t]*)?(?<n>\\w+)[ \\t]*\\((?<p>[^)]*)\\)");
    static final Lang RUST = new Lang("Rust", "rust", "//", Style.BRACE, true, false,
            "println!(\"{}\", %s);", "println!(\"%s: {:?}\", %s);",
            "type", "(?:struct|enum|trait)[ \\t]+(?<n>\\w+)", "function", "fn[ \\t]+(?<n>\\w+)[ \\t]*(?:<[^>]*>)?[ \\t]*\\((?<p>[^)]*)\\)");
    static final Lang KOTLIN = new Lang("Kotlin", "kotlin", "//", Style.BRACE, false, false,
            "println(%s)", "println(\"%s: \" + %s)",
            "class", "(?:class|object|interface)[ \\t]+(?<n>\\w+)", "function", "fun[ \\t]+(?:<[^>]*>[ \\t]*)?(?:\\w+\\.)?(?<n>\\w+)[ \\t]*\\((?<p>[^)]*)\\)");
    static final Lang SQL = new Lang("SQL", "sql", "--", Style.SQL, true, false,
            "SELECT %s;", "SELECT %2$s AS %1$s;",
            "create", "(?i)create[ \\t]+(?:or[ \\t]+replace[ \\t]+)?(?<k>table|view|function|procedure|index|trigger)[ \\t]+(?:if[ \\t]+not[ \\t]+exists[ \\t]+)?(?<n>[\\w.]+)[ \\t]*(?:\\((?<p>[^;]*?)\\)\\s*(?:;|as\\b|returns\\b|begin\\b|language\\b|\\z))?",
            "query", "(?i)\\b(?:from|join|into|update)[ \\t]+(?<n>[A-Za-z_][\\w.]*)");
    static final Lang SHELL = new Lang("Shell", "bash", "#", Style.SHELL, false, false,
            "echo %s", "echo \"%s: $%s\"", "function", "^[ \\t]*(?:function[ \\t]+)?(?<n>\\w+)[ \\t]*\\(\\)");
    static final Lang TEXT = new Lang("Text", "", "//", Style.BRACE, false, false, "print(%s)", "print(\"%s: \" + %s)");

    private static final Map<String, Lang> NAMES = Map.ofEntries(
            Map.entry("java", JAVA), Map.entry("c", C), Map.entry("h", C), Map.entry("c++", CPP), Map.entry("cpp", CPP),
            Map.entry("cc", CPP), Map.entry("cxx", CPP), Map.entry("hpp", CPP), Map.entry("python", PYTHON), Map.entry("py", PYTHON),
            Map.entry("javascript", JS), Map.entry("js", JS), Map.entry("jsx", JS), Map.entry("mjs", JS),
            Map.entry("typescript", TS), Map.entry("ts", TS), Map.entry("tsx", TS), Map.entry("go", GO),
            Map.entry("golang", GO), Map.entry("rust", RUST), Map.entry("rs", RUST), Map.entry("kotlin", KOTLIN),
            Map.entry("kt", KOTLIN), Map.entry("kts", KOTLIN), Map.entry("sql", SQL), Map.entry("sh", SHELL),
            Map.entry("bash", SHELL), Map.entry("zsh", SHELL), Map.entry("shell", SHELL), Map.entry("shellscript", SHELL));

    /** Language by name or file extension (e.g. "Java", "py", "Sql"); null if unknown. */
    static Lang byName(String s) {
        return s == null ? null : NAMES.get(s.trim().toLowerCase(Locale.ROOT).replaceFirst("^\\.", ""));
    }

    /** The language field first, then the file extension, then a guess from the code itself. */
    static Lang detect(String language, String fileName, String code) {
        Lang l = byName(language);
        if (l == null && fileName != null && fileName.contains(".")) l = byName(fileName.substring(fileName.lastIndexOf('.') + 1));
        return l != null ? l : guess(code == null ? "" : code);
    }

    static Lang guess(String code) {
        if (code.contains("#include")) return code.contains("std::") || code.contains("cout") ? CPP : C;
        if (Pattern.compile("^\\s*(def \\w+\\(|import \\w+\\s*$|from \\w+ import)", M).matcher(code).find()) return PYTHON;
        if (Pattern.compile("\\b(public|private|protected)\\s+(static\\s+)?(class|void|int|String)\\b|System\\.out").matcher(code).find()) return JAVA;
        if (Pattern.compile("(?i)^\\s*(select|create|insert|update|delete|with)\\b", M).matcher(code).find()) return SQL;
        if (Pattern.compile("^\\s*func \\w+|^package \\w+", M).matcher(code).find()) return GO;
        if (code.contains("fn ") && code.contains("->") || code.contains("println!")) return RUST;
        if (Pattern.compile("\\bfunction\\b|console\\.log|=>").matcher(code).find()) return JS;
        if (code.startsWith("#!")) return SHELL;
        return TEXT;
    }

    String quote(String text) {
        String q = style == Style.SQL ? "'" : "\"";
        return q + text.replace("\\", "\\\\").replace(q, "\\" + q) + q;
    }

    /** A statement printing the given expression. */
    String print(String expr) {
        if (this == C && expr.startsWith("\"")) return "puts(" + expr + ");";
        return String.format(printExpr, expr);
    }

    String printText(String text) { return print(quote(text)); }

    /** A statement printing "label: value". */
    String printValue(String label, String expr) { return String.format(printValue, label, expr); }

    String ret(String expr) {
        return style == Style.SHELL ? "echo \"$" + expr + "\"" : style == Style.SQL ? "RETURN " + expr + ";" : "return " + expr + (semi ? ";" : "");
    }

    String call(String name, List<String> args) {
        return style == Style.SHELL ? (name + " " + String.join(" ", args)).trim() : name + "(" + String.join(", ", args) + ")" + (semi ? ";" : "");
    }

    String comment(String text) { return line + " " + text; }

    /** The indentation step used in the code (tab or the smallest run of leading spaces), else a default. */
    String indentUnit(String code) {
        int min = Integer.MAX_VALUE;
        for (String l : code.split("\n")) {
            if (l.isBlank()) continue;
            if (l.startsWith("\t")) return "\t";
            int n = l.length() - l.stripLeading().length();
            if (n > 0) min = Math.min(min, n);
        }
        return min != Integer.MAX_VALUE && min <= 8 ? " ".repeat(min) : this == GO ? "\t" : "    ";
    }

    /** All definitions found in the code, in source order. */
    List<Def> defs(String code) {
        List<Def> out = new ArrayList<>();
        for (Object[] kp : defPatterns) {
            Matcher m = ((Pattern) kp[1]).matcher(code);
            while (m.find()) {
                String name = m.group("n");
                boolean hasT = ((Pattern) kp[1]).pattern().contains("(?<t>");
                if (KEYWORDS.contains(name) || hasT && Set.of("return", "new", "else", "throw", "case", "goto").contains(m.group("t"))) continue;
                String kind = ((Pattern) kp[1]).pattern().contains("(?<k>") ? m.group("k").toLowerCase(Locale.ROOT) : (String) kp[0];
                if (kind.equals("query") && out.stream().anyMatch(d -> d.name().equalsIgnoreCase(name))) continue;
                int lineNo = lineOf(code, m.start());
                if (out.stream().anyMatch(d -> d.line() == lineNo && d.name().equals(name))) continue;
                String raw = pattern(kp).contains("(?<p>") && m.group("p") != null ? m.group("p") : "";
                String full = code.split("\n", -1)[lineNo - 1];
                out.add(new Def(kind, name, paramNames(raw, kind), raw, lineNo, full.strip().replaceAll("\\s*\\{$", ""), full.substring(0, full.length() - full.stripLeading().length())));
            }
        }
        out.sort(Comparator.comparingInt(Def::line));
        return out;
    }

    private static String pattern(Object[] kp) { return ((Pattern) kp[1]).pattern(); }

    static int lineOf(String code, int offset) {
        int n = 1;
        for (int i = 0; i < offset; i++) if (code.charAt(i) == '\n') n++;
        return n;
    }

    private List<String> paramNames(String raw, String kind) {
        List<String> names = new ArrayList<>();
        for (String seg : splitTopLevel(raw)) {
            String s = seg.replaceAll("@\\w+\\s*", "").replaceAll("=.*", "").replace("...", " ").replaceAll("\\bmut\\b", "").trim();
            if (s.isEmpty()) continue;
            if (style == Style.SQL) {
                String first = s.split("\\s+")[0];
                if (!kind.equals("table") || !Set.of("primary", "foreign", "constraint", "unique", "key", "check", "index")
                        .contains(first.toLowerCase(Locale.ROOT))) names.add(first.replaceAll("\\W", ""));
                continue;
            }
            if (s.contains(":") && !s.contains("::")) s = s.substring(0, s.indexOf(':'));
            List<String> ids = new ArrayList<>();
            Matcher m = Pattern.compile("[A-Za-z_]\\w*").matcher(s.replaceAll("<[^>]*>", ""));
            while (m.find()) ids.add(m.group());
            if (ids.isEmpty()) continue;
            String n = typeFirst ? ids.get(ids.size() - 1) : ids.get(0);
            if (!Set.of("self", "cls", "this", "void").contains(n)) names.add(n);
        }
        return names;
    }

    /** Splits on commas that are not inside (), <> or []. */
    static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ("(<[".indexOf(c) >= 0) depth++;
            else if (")>]".indexOf(c) >= 0) depth--;
            else if (c == ',' && depth == 0) { parts.add(s.substring(start, i)); start = i + 1; }
        }
        parts.add(s.substring(start));
        return parts;
    }

    @Override
    public String toString() { return name; }
}
