package com.kwad.sdk.api;

/** Stand-in for the Kuaishou SDK's ad image. */
public class KsImage {
    private final String imageUrl;

    public KsImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
