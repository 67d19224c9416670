/*
 * Static entry point of the payment API. Each method forwards to the MirotroPayLogic singleton and
 * returns nothing, and the listener interface declares a callback for each operation. The integer
 * constants are result codes, and the CHANNEL_ strings are the keys used for channel configs and
 * channel product id lookups.
 */
package com.mirotro.sdk.android.MirotroPayV2;

public class MirotroPayV2 {

    // 初始化状态成功
    public static final int MirotroPayStatusSuccess = 0;
    // 初始化状态失败
    public static final int MirotroPayStatusError = 1;
    // 渠道错误
    public static final int MirotroPayStatusChannelError = -1;
    // json解析错误
    public static final int MirotroPayStatusJsonError = 6;
    // 服务器错误
    public static final int MirotroPayStatusServerError = 7;
    // 列表为空错误
    public static final int MirotroPayStatusListIsEmpty = 8;

    public static final String CHANNEL_QUICK = "CHANNEL_QUICK";
    public static final String CHANNEL_MIROTRO = "CHANNEL_MIROTRO";
    public static final String CHANNEL_HUAWEI = "CHANNEL_HUAWEI";
    public static final String CHANNEL_GOOGLE = "CHANNEL_GOOGLE";

    /**
     * 初始化Pay
     */
    public static void Init(MirotroPayV2Listener listener) {
        MirotroPayLogic.getInstance().Init(listener);
    }

    /**
     * 获取商品列表
     */
    public static void GetProductList() {
        MirotroPayLogic.getInstance().GetProductList();
    }

    /**
     * 购买商品
     */
    public static void Buy(MirotroPayV2BuyParam param) {
        MirotroPayLogic.getInstance().Buy(param);
    }

}
