/*
 * Creates KsAdLoader instances for code outside the loader package, because the loader's
 * constructor is package-private.
 */
package com.ixtavio.mobad.mobks.loader;

import com.ixtavio.mobad.ad.report.AdReporter;

public class KsAdLoaderFactory {

    public static KsAdLoader create(AdReporter reporter, LoadConfig config) {
        return new KsAdLoader(config);
    }
}
