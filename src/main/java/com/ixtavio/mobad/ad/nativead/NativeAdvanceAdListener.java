/*
 * Native ad callbacks, adding nothing to the shared ad event callbacks it extends.
 */
package com.ixtavio.mobad.ad.nativead;

import com.ixtavio.mobad.ad.banner.AdEventListener;

public interface NativeAdvanceAdListener extends AdEventListener {
}
