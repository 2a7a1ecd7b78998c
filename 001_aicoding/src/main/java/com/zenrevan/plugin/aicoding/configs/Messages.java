/*
 * Holds the fixed notice texts shown to the user as public constants. It also builds two messages
 * at call time from the `specialEdition` value of the shared `Globals` instance, so their wording
 * can change per edition while callers keep the same method names.
 */
package com.zenrevan.plugin.aicoding.configs;

/**
 * <p>
 * 알림 메시지 상수 목록 객체
 * </p>
 */
public class Messages {
    public static final String SYSTEM_UNHEALTHY_MESSAGE = "서버와의 연결이 끊겼습니다.";
    public static final String AUTO_CODE_RECOMMENDATION_ON_MESSAGE = "코드 자동 추천 허용 상태입니다.";
    public static final String AUTO_CODE_RECOMMENDATION_OFF_MESSAGE = "코드 자동 추천 거절 상태입니다.";

    /**
     * The embedded `\n` splits the text into two lines: the problem first, then where to check the
     * API key.
     */
    public static final String API_KEY_EMPTY_MESSAGE = "`API Key`가 입력되지 않았습니다.\nCODEV > Config 탭에서 `API Key`를 확인하시기 바랍니다.";
    public static final String API_KEY_WRONG_MESSAGE = "인증 오류가 발생했습니다.\n등록된 `API Key`를 확인하시기 바랍니다.";
    public static final String SYSTEM_FAIL_MESSAGE = "시스템에 문제가 발생했습니다. 관리자에 확인바랍니다.";
    public static final String CLIPBOARD_COPY_MESSAGE = "클립보드에 복사되었습니다.";
    public static final String NO_ACTIVE_EDITOR_MESSAGE = "활성화된 에디터가 없습니다.";
    public static final String BUSY_REQUEST_MESSAGE = "먼저 요청한 내용을 처리 중입니다. 잠시만 더 기다려주십시오.";

    /**
     * This is HTML markup rather than plain text: a centered block that ends in a bold,
     * orange-colored warning line. It only renders as intended in a component that interprets
     * HTML.
     */
    public static final String COMPLETION_INTRO_MESSAGE = "<div style='text-align: center;'>" +
            "CODEV는 Example Corp 사내보안요건을 준수하는 AI Coding Assistant 서비스입니다.<br/>\n" +
            "본관/별관 사옥의 오피스망에서 사용할 수 있습니다.<br/>\n" +
            "<br/>\n" +
            "<font color='#e67f19'><b>서버와의 통신 상태가 좋지 않아 현재 사용이 어렵습니다.</b></font></div>";
    public static final String COMPLETION_GUIDELINE_MESSAGE = "제안된 코드는 동작에 대해 사용자 검증이 필요하며, 목적에 따라 수정이 필요할 수 있습니다.";
    public static final String COMMENT_GUIDELINE_MESSAGE = "제안된 내용은 사용자 검증이 필요하며," +
            " 하단의 Copy 버튼으로 복사하여 사용할 수 있습니다.";
    public static final String COMPLETION_RESULT_EMPTY_MESSAGE = "죄송합니다. 현재 추천할 만한 코드가 없습니다.";
    public static final String CODE_NOT_SELECTED_MESSAGE = "코드 영역을 선택해 주십시오.";

    /**
     * <p>
     * 최초 접속 시 보여지는 환영 메시지
     * </p>
     * @return 환영 메시지
     */
    public static String WELCOME_MESSAGE() {
        String message;
        Globals globals = Globals.getInstance();
        // A string switch calls `hashCode` on the value, so `specialEdition` must be non-null here
        // or a NullPointerException is thrown.
        switch (globals.specialEdition) {
            case "Mira" -> message = "안녕하세요. CODEV 서하입니다. 무엇을 도와드릴까요?";
            case "Noel" -> message = "안녕하세요. CODEV 다온입니다. 무엇을 도와드릴까요?";
            // Any edition value other than the two named ones, including an empty string, falls
            // through to the generic greeting.
            default -> message = "안녕하세요. CODEV 챗봇입니다. 무엇을 도와드릴까요?";
        }
        return message;
    }

    /**
     * <p>
     * 시스템 에러 메시지
     * </p>
     * @return 시스템 에러 메시지
     */
    public static String SYSTEM_ERROR_MESSAGE() {
        Globals globals = Globals.getInstance();
        // The generic apology is the default. Only one edition replaces it below; every other
        // value keeps this text.
        String message = "죄송합니다. 문제가 발생했습니다.";
        // `equals` is called on the field itself, so a null `specialEdition` would throw here as
        // well.
        if (globals.specialEdition.equals("Mira"))
            message = "미안해요... 뭔가 잘못되었어요 ㅠㅠ";
        return message;
    }
}
