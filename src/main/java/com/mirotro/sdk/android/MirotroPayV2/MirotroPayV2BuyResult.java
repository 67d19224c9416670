/*
 * Mutable purchase outcome holding a status code, order id, message and ext string.
 */
package com.mirotro.sdk.android.MirotroPayV2;

public class MirotroPayV2BuyResult {
    public int code;

    public String ext;
    public String orderId;

    public String message;
}
