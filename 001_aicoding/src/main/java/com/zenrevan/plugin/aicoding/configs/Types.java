package com.zenrevan.plugin.aicoding.configs;

/**
 * <p>
 * 업무 처리에 필요한 Enum 객체
 * </p>
 */
public class Types {
    /**
     * <p>
     * 파일을 최종 저장할 때 선택하는 column 타입
     * </p>
     */
    public static final int DO_NOTHING = 0;
    /**
     * These int codes are compared by value elsewhere, so renumbering them changes which save
     * action is chosen.
     */
    public static final int REPLACE = 1;
    public static final int INSERT_TOP = 2;
    public static final int INSERT_BOTTOM = 3;

    /**
     * <p>
     * 업무 처리 유형
     * </p>
     */
    public enum TAB {
        Completion, Conversion
    }
    public enum ACTION {
        Completion, Conversion, Comment, Translation, Explanation, TestCodeGen, Refactor;

        /**
         * Returns null instead of throwing for an unknown or differently cased name; callers must
         * check for null. A null argument still throws NullPointerException, which is not caught.
         */
        public static ACTION getAction(String type) {
            try {
                return ACTION.valueOf(type);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * <p>
     * 업무 처리 세부 내용 유형
     * </p>
     */
    public enum CONVERSION_CMD {
        Comment, Translation, Explanation, TestCodeGen, Refactor
    }
    public enum TRANSLATION_CMD {
        Java, C, Python, Sql
    }

    /**
     * <p>
     * HTML 표시 시 스타일 유형
     * </p>
     */
    public enum STYLE {
        Html, Text, Code, Markdown
    }
}
