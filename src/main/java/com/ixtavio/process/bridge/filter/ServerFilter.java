package com.ixtavio.process.bridge.filter;

/**
 * Declares no methods, so implementing it only gives a class this type.
 */
public interface ServerFilter {
}
