/*
 * Parses a successful server answer: the base class reads the trace id and prices, and this class
 * reads the click interval, title, description, image and target URLs, and the three compliance
 * URLs. Missing fields read as 0 or as empty strings. The compliance info is therefore never null;
 * only its URLs may be empty, which WebHandler and TemplateView check for.
 */
package com.ixtavio.mobad.core;

import com.ixtavio.mobad.ad.privacy.ComplianceInfo;

import org.json.JSONObject;

/** The ad the server answered: its response values and the material the template view shows. */
public class AdData extends AdResponse {
    private final long clickInterval;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String targetUrl;
    private final ComplianceInfo complianceInfo;

    public AdData(JSONObject json) {
        super(json);
        clickInterval = json.optLong("clickInterval");
        title = json.optString("title");
        description = json.optString("description");
        imageUrl = json.optString("imageUrl");
        targetUrl = json.optString("targetUrl");
        complianceInfo = new ComplianceInfo(json.optString("privacyUrl"), json.optString("permissionUrl"),
                json.optString("introductionUrl"));
    }

    /** In minutes. */
    public long getClickInterval() {
        return clickInterval;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public ComplianceInfo getComplianceInfo() {
        return complianceInfo;
    }
}
