/*
 * Maps a numeric ad error code to a short message: 10004 gives no ad, and any other code gives
 * unknown error.
 */
package com.ixtavio.mobad.ad;

public class AdErrors {

    public static String getMessage(int code) {
        switch (code) {
            case 10004:
                return "no ad";
            default:
                return "unknown error";
        }
    }
}
