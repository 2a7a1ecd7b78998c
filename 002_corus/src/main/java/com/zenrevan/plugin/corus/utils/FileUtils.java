/*
 * Finds the name of the file the user is working on and builds the per-user path of the Corus
 * config file. OS_NAME and USER_HOME are read once from system properties when the class loads,
 * and a missing property becomes an empty string. getBaseDir picks a folder under the home
 * directory from the OS name, and getConfigFilePath appends the file name to it.
 */
package com.zenrevan.plugin.corus.utils;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class FileUtils {
  /**
   * Lowercased once so the contains checks in getBaseDir match any casing, e.g. "Windows 11" or
   * "Mac OS X".
   */
  static String OS_NAME = System.getProperty("os.name") == null
          ? ""
          : System.getProperty("os.name").toLowerCase();
  static String USER_HOME = System.getProperty("user.home") == null
           ? ""
          : System.getProperty("user.home");

  /**
   * With no project, takes the PSI file from the data context of the focused component; otherwise
   * takes the file of the project's selected editor. If either lookup yields null, requireNonNull
   * throws, and the catch returns "".
   */
  public static String getFileName(@Nullable Project project) {
    try {
      if (project == null) {
        DataContext dataContext =
                DataManager.getInstance().getDataContextFromFocus().getResult();
        return Objects.requireNonNull(dataContext.getData(CommonDataKeys.PSI_FILE)).getName();
      } else {
        return Objects.requireNonNull(FileEditorManager.getInstance(project).getSelectedEditor())
                .getFile()
                .getName();
      }
    } catch (NullPointerException e) {
      return "";
    }
  }

  public static String getBaseDir() {
    if ( OS_NAME.contains("win") ){
      return USER_HOME + File.separator
              + "AppData" + File.separator
              + "Roaming";
    }
    else if ( OS_NAME.contains("mac") ){
      return USER_HOME + File.separator
              + "Library" + File.separator
              + "Application Support";
    }
    else if (Stream.of("nix", "nux", "aix").anyMatch(OS_NAME::contains)){
      return USER_HOME + File.separator + ".config";
    }
    // Reached when no OS name matches, including an empty OS_NAME, so the config path becomes
    // relative to the working directory.
    return ".";
  }


  /**
   * Corus configuration file 위치 가져오기
   * @return 파일 경로
   */
  public static String getConfigFilePath(){
    return getBaseDir() + File.separator + "corus-config.json";
  }

}
