package com.ixtavio.process.bridge.provider;

/**
 * A checked exception for bridge execute errors, built from a message alone with no cause.
 */
public class BridgeExecuteException extends Exception {

    public BridgeExecuteException(String message) {
        super(message);
    }
}
