/*
 * Banner callbacks, adding nothing to the shared ad event callbacks it extends.
 */
package com.ixtavio.mobad.ad.banner;

public interface BannerAdListener extends AdEventListener {
}
