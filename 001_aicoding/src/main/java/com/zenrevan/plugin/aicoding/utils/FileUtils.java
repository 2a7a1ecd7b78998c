/*
 * Helpers for file-related lookups: the name of the file in the active editor, a language label
 * from a file extension, and a per-OS base directory joined with the config file name.
 */
package com.zenrevan.plugin.aicoding.utils;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.serviceContainer.AlreadyDisposedException;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;

import java.io.File;
import java.util.Objects;
import java.util.stream.Stream;

public class FileUtils {
    /**
     * Missing system properties become empty strings, and the OS name is lowercased so getBaseDir
     * can match substrings.
     */
    static String OS_NAME = System.getProperty("os.name") == null ? "" : System.getProperty("os.name").toLowerCase();
    static String USER_HOME = System.getProperty("user.home") == null ? "" : System.getProperty("user.home");

    /**
     * The project comes from Globals; when no editor is selected or the project is disposed, the
     * result is an empty string instead of an exception.
     */
    public static String getFileName() {
        try {
            Project project = Globals.getInstance().project;
            return Objects.requireNonNull(FileEditorManager.getInstance(project).getSelectedEditor()).getFile().getName();
        }catch (NullPointerException | AlreadyDisposedException e) {
            return "";
        }
    }

    public static String getLanguageInfo(String filename) {
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1, so the whole name
        // is used, e.g. "Makefile" stays "Makefile".
        String ext = filename.substring(filename.lastIndexOf(".") + 1);
        return switch (ext) {
            case "java" -> "Java";
            case "py" -> "Python";
            case "js" -> "JavaScript";
            case "ts" -> "TypeScript";
            case "cpp", "cxx", "cc" -> "C++";
            case "c" -> "C";
            case "rs" -> "Rust";
            case "go" -> "Go";
            case "rb" -> "Ruby";
            case "cs" -> "C#";
            case "php" -> "PHP";
            case "kt" -> "Kotlin";
            case "swift" -> "Swift";
            case "m" -> "Objective-C";
            case "hs" -> "Haskell";
            case "lua" -> "Lua";
            case "r" -> "R";
            case "pl" -> "Perl";
            case "scala" -> "Scala";
            case "groovy" -> "Groovy";
            case "sh" -> "Shell";
            case "md" -> "Markdown";
            case "sql" -> "SQL";
            case "xml" -> "XML";
            case "html", "htm" -> "HTML";
            case "css" -> "CSS";
            case "yml", "yaml" -> "yaml";
            // Matching is case-sensitive and unknown extensions pass through unchanged:
            // "Main.JAVA" returns "JAVA" and "notes.txt" returns "txt".
            default -> ext;
        };
    }

    public static String getBaseDir() {
        // Checks run in order: "win", then "mac", then any of "nix", "nux" or "aix"; "linux"
        // matches through "nux", and an unrecognised OS gives ".", the working directory.
        if (OS_NAME.contains("win"))
            return USER_HOME + File.separator + "AppData" + File.separator + "Roaming";
        else if (OS_NAME.contains("mac"))
            return USER_HOME + File.separator + "Library" + File.separator + "Application Support";
        else if (Stream.of("nix", "nux", "aix").anyMatch(OS_NAME::contains))
            return USER_HOME + File.separator + ".config";
        else
            return ".";
    }

    public static String getConfigFilePath() {
        return getBaseDir() + File.separator + Configs.configFileName;
    }
}
