/*
 * Formats an error code as the letter E followed by its number; for example, 10004 becomes E10004.
 */
package com.ixtavio.mobad.util;

public class ErrorUtil {

    public static String getErrorCode(int code) {
        return "E" + code;
    }
}
