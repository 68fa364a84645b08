/*
 * Immutable app details, a version and a corporation name, which the banner shows in its bottom
 * row.
 */
package com.ixtavio.mobad.template.data;

public class AppInfo {
    private final String version;
    private final String corporationName;

    public AppInfo(String version, String corporationName) {
        this.version = version;
        this.corporationName = corporationName;
    }

    public String getVersion() {
        return version;
    }

    public String getCorporationName() {
        return corporationName;
    }
}
