/*
 * Mutable template material, filled by chained setters that each return this, and read by the
 * banner's render. Fields that are never set stay null, and showClose stays false.
 */
package com.ixtavio.mobad.template.data;

public class MaterialData {
    private String title;
    private String description;
    private String imagePath;
    private boolean showClose;
    private String adLabel;
    private String buttonText;
    /**
     * When this is null, the banner leaves out the version, the corporation and the three link
     * labels.
     */
    private AppInfo appInfo;

    public MaterialData setTitle(String title) {
        this.title = title;
        return this;
    }

    public MaterialData setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Only the path is stored; render later decodes the image from this file path.
     */
    public MaterialData setImage(String path, String md5) {
        this.imagePath = path;
        return this;
    }

    public MaterialData setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public MaterialData setAdLabel(String adLabel) {
        this.adLabel = adLabel;
        return this;
    }

    public MaterialData setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public MaterialData setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public String getAdLabel() {
        return adLabel;
    }

    public String getButtonText() {
        return buttonText;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }
}
