/*
 * Immutable holder of an ad's three compliance page URLs: privacy, permission and introduction.
 * WebHandler picks one of them by page type 0, 1 or 2 and opens it.
 */
package com.ixtavio.mobad.ad.privacy;

public class ComplianceInfo {
    private final String privacyUrl;
    private final String permissionUrl;
    private final String introductionUrl;

    public ComplianceInfo(String privacyUrl, String permissionUrl, String introductionUrl) {
        this.privacyUrl = privacyUrl;
        this.permissionUrl = permissionUrl;
        this.introductionUrl = introductionUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public String getIntroductionUrl() {
        return introductionUrl;
    }
}
