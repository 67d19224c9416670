package com.mirotro.sdk.android.MirotroPayV2.channel;

/**
 * 接收聚钱内部的相关通知
 */
public interface MirotroPayListener {
    /**
     * 初始化通知
     */
    void initCallback(String channelName, int result, String message);

    /**
     * 商品查询/商品列表通知
     */
    void getProductListCallback(String channelName, int result, String message);

    /**
     * 购买/订单通知
     */
    void buyCallback(String channelName, int result, String message);

    /**
     * 消耗品/凭证通知
     * 
     */
    void consumeCallback(String channelName, int result, String message);
}
