/*
 * Supplies the listener that shows compliance pages, through a single getter.
 */
package com.ixtavio.mobad.ad.privacy;

public interface PrivacyProvider {
    PrivacyListener getPrivacyListener();
}
