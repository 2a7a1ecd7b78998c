/*
 * Integer result codes: SUCCESS is positive, while ERROR and each specific failure code are
 * negative.
 */
package com.zenrevan.plugin.aicoding.configs;

public class Codes {
    public static final int SUCCESS = 1;
    public static final int ERROR = -1;

    public static final int TOKEN_EXPIRED = -1002;
    public static final int TIME_OUT = -9003;
    public static final int COMPLETION_RESULT_EMPTY = -10101;
    public static final int OVERUSE = -10303;
}
