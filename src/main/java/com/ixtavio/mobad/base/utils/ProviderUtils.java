/*
 * True when the package manager resolves a content provider for the URI's authority.
 */
package com.ixtavio.mobad.base.utils;

import android.content.Context;
import android.net.Uri;

public class ProviderUtils {

    public static boolean hasProvider(Context context, Uri uri) {
        return context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0) != null;
    }
}
