/*
 * Empty holder for interstitial parameters, with no fields or methods.
 */
package com.ixtavio.mobad.ad.interstitial;

public class InterstitialParams {
}
