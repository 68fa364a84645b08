/*
 * Holds a splash load timeout in a single public field.
 */
package com.ixtavio.mobad.ad.splash;

public class SplashAdParams {
    public int timeout;
}
