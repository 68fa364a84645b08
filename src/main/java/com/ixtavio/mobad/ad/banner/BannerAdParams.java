/*
 * Holds a banner's requested width and height as public mutable fields.
 */
package com.ixtavio.mobad.ad.banner;

public class BannerAdParams {
    public int width;
    public int height;
}
