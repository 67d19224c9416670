/*
 * Single-method listener that receives a payment outcome as a code, a message and an arbitrary
 * payload.
 */
package com.mirotro.sdk.pay.mirotro;

public interface PayResultCallback {
    void onPayResult(int code, String message, Object data);
}
