/*
 * A checked exception for bridge dispatch errors, built from a message alone with no cause.
 */
package com.ixtavio.process.bridge.provider;

public class BridgeDispatchException extends Exception {

    public BridgeDispatchException(String message) {
        super(message);
    }
}
