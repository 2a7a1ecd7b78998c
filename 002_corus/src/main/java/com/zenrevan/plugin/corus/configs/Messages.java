/*
 * Korean user-facing strings. The welcome greeting is a method, so it reads the current
 * special-edition flag in Globals at each call and picks one of two variants.
 */
package com.zenrevan.plugin.corus.configs;

public class Messages {
    public static String WELCOME_MESSAGE(){
        return Globals.getInstance().specialEdition ?
                "안녕하세요. 코러스 채태리입니다. 무엇을 도와드릴까요?" : "안녕하세요. 코러스 챗봇입니다. 무엇을 도와드릴까요?";
    }
    public static final String AUTO_CODE_RECOMMENDATION_ON_MESSAGE = "코드 자동 추천 허용 상태입니다.";
    public static final String AUTO_CODE_RECOMMENDATION_OFF_MESSAGE = "코드 자동 추천 거절 상태입니다.";
    public static final String SYSTEM_ERROR_MESSAGE = "미안해요... 뭔가 잘못되었어요 ㅠㅠ";
    public static final String API_KEY_WRONG_MESSAGE = "`API Key`가 없거나 등록되지 않은 Key 입니다.\nCorus > Config 탭에서 `API Key`를 확인하시기 바랍니다.";
}
