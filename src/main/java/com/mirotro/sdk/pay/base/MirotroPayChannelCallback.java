/*
 * Callback contract a pay channel uses to report init, buy, consume and product-list outcomes as a
 * code, message and extra string.
 */
package com.mirotro.sdk.pay.base;

public interface MirotroPayChannelCallback {

    void InitCallback(int result, String msg, String ext);

    void BuyCallback(int result, String msg, String ext);

    void ConsumeCallback(int result, String msg, String ext);

    void GetProductListCallback(int result, String msg, String ext);

}
