/*
 * Declares no methods, so implementing it only gives a class this type.
 */
package com.ixtavio.mobad.web;

public interface WebVideoShowCallback {
}
