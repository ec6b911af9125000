/*
 * Holds two numeric status codes and formats a code with a message; formatStatus(601, "x") returns
 * "[code:601]  x".
 */
package com.evrirel.store.util;

public class StatusCodes {

    public static int code601 = 601;
    public static int code701 = 701;

    public static String formatStatus(int code, String msg) {
        return "[code:" + code + "]  " + msg;
    }
}
