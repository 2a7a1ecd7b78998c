/*
 * Integer status codes: one success value and three negative failure codes.
 */
package com.zenrevan.plugin.corus.configs;

public class Codes {
    public static final int SUCCESS = 1;
    public static final int ERROR = -1;
    public static final int TOKEN_EXPIRED = -1002;
    public static final int TIME_OUT = -9003;
}
