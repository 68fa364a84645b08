/*
 * Marker interface with no methods, so implementing it adds no obligations.
 */
package com.ixtavio.mobad.ad.nativead;

public interface TemplateAd {
}
