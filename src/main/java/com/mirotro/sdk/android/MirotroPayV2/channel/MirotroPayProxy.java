package com.mirotro.sdk.android.MirotroPayV2.channel;

import android.app.Activity;

/**
 * Contract for one payment channel. Results arrive through the MirotroPayListener given to Init,
 * not as return values.
 */
public interface MirotroPayProxy {

    /**
     * 状态：-1 未初始化 0 初始化成功 1 初始化中 2 初始化失败
     */
    public int STATUS_UNINITIALIZED = -1;
    /**
     * In MirotroPayFactory, only this value lets GetProductList, Buy and Consume reach the
     * channel. Any other value is answered with -1.
     */
    public int STATUS_INITIALIZE_SUCCESS = 0;
    public int STATUS_INITIALIZING = 1;
    public int STATUS_INITIALIZE_FAILURE = 2;

    /**
     * ChannelName 渠道标志。
     */
    public String getName();

    /**
     * status 状态。。
     */
    public int getStatus();

    /**
     * 初始化方法
     * 
     * @param context
     *            参数（Activity）类型。
     * @param config
     *            参数（MirotroPayConfig）类型。
     * @param listener
     *            参数（MirotroPayListener）类型。
     */
    public void Init(Activity context, MirotroPayConfig config, MirotroPayListener listener);

    /**
     * 产品查询方法。
     * 
     * @param productIDs
     *            参数（String）类型。
     */
    public void GetProductList(String productIDs);

    /**
     * 购买方法。
     * 
     * @param context
     *            参数（Activity）类型。
     * @param orderinfo
     *            参数（String）类型。
     */
    public void Buy(Activity context, String orderinfo);

    /**
     * 消费方法。
     * 
     * @param receipt
     *            参数（String）类型。
     */
    public void Consume(String receipt);

}
