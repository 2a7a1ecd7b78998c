package com.zenrevan.plugin.aicoding.listeners;

import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.LafManagerListener;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.toolwindows.AICodingWindow;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * IntelliJ 테마 변경 이벤트 감지 리스너
 * </p>
 */
public class ThemeChangeListener implements LafManagerListener {
    /**
     * <p>
     * LookAndFeel 변경 이벤트를 감지하여 플러그인 아이콘에 반영한다.
     * </p>
     * @param source LookAndFeel 변경에 대한 소스 정보
     */
    @Override
    public void lookAndFeelChanged(@NotNull LafManager source) {
        AICodingWindow aiCodingWindow = AICodingWindow.getInstance();
        // The tool window may not be created yet when the theme changes, so both checks are needed
        // before touching it.
        if (aiCodingWindow != null && aiCodingWindow.toolWindow != null) {
            Globals.getInstance().setTheme();

            // DEV 모드에서만 채팅 내용을 초기화한다
            if (!Configs.PROD_MODE)
                aiCodingWindow.chatWindow.clearAllCards();

            // Runs after setTheme so the icon picks up the new theme.
            aiCodingWindow.updateToolWindowIcon();
        }
    }
}
