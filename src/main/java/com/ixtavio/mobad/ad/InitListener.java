/*
 * Callback for an initialization result: success, or failure with a message.
 */
package com.ixtavio.mobad.ad;

public interface InitListener {
    void onSuccess();

    void onFail(String message);
}
