/*
 * Receives the outcome of initialization, product list loading and purchases as codes, messages,
 * product lists or purchase results.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import java.util.List;

public interface MirotroPayV2Listener {

    /**
     * 初始化回调
     */
    void InitCallback(int code, String message);

    /**
     * 获取商品列表回调
     */
    void GetProductListCallback(int code, String message, List<MirotroPayV2Product> list);

    /**
     * 购买商品回调
     */
    void BuyProductCallback(MirotroPayV2BuyResult mirotroBuyResult);


}
