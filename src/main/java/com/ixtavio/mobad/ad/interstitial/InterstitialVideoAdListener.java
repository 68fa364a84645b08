/*
 * Interstitial video callbacks, adding nothing to the shared ad event callbacks.
 */
package com.ixtavio.mobad.ad.interstitial;

import com.ixtavio.mobad.ad.banner.AdEventListener;

public interface InterstitialVideoAdListener extends AdEventListener {
}
