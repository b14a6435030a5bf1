/*
 * Receives the result of a payment: success, or failure with a message.
 */
package com.elbeto.sdk.union.api;

public interface OnPayListener {
    void onPaySuccess();

    void onPayFailed(String errorMsg);
}
