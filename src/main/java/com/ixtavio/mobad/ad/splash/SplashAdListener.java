/*
 * Splash callbacks, adding nothing to the shared ad event callbacks.
 */
package com.ixtavio.mobad.ad.splash;

import com.ixtavio.mobad.ad.banner.AdEventListener;

public interface SplashAdListener extends AdEventListener {
}
