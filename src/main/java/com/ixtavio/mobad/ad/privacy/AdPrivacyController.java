/*
 * Answers whether personalized ads are limited, as a single boolean.
 */
package com.ixtavio.mobad.ad.privacy;

public interface AdPrivacyController {
    boolean isLimitPersonalAds();
}
