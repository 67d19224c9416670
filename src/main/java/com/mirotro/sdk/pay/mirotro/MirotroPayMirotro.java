/*
 * Bridges the SDK's pay channel interface to a Flutter payment page run by PayManager. Init stores
 * the caller's callback, gives PayManager the activity, starts its engine and channel, registers
 * the result handler and reports success. Every other method reports through that stored callback,
 * so Init must run first. Buy sends the purchase info and the current user's info to Flutter and
 * shows the page once Flutter accepts them; the page's outcome comes back later through the
 * registered handler. Product list and consume requests succeed at once and echo the given info.
 */
package com.mirotro.sdk.pay.mirotro;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mirotro.sdk.android.MirotroUserV2.UserManager;
import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.base.MirotroPayChannelProxy;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: 心悦支付渠道，通过 Flutter 支付页面完成支付 <p>
 */
public class MirotroPayMirotro implements MirotroPayChannelProxy {
    private static final String TAG = "[MirotroPayMirotro]";

    private MirotroPayChannelCallback mCallback;

    /**
     * PayManager calls this when the payment page finishes: a Map payload is turned into a
     * JSONObject, a null payload becomes an empty string, and the result goes to the Buy callback.
     */
    private final PayResultCallback mPayResultCallback = (code, message, data) -> {
        // 支付页面返回的 data 统一转为 JSON 对象
        Object json = data instanceof Map ? new JSONObject((Map<?, ?>) data) : data;
        mCallback.BuyCallback(code, message, MirotroPayChannelProxy.messageToJson(code, message, json == null ? "" : json));
    };

    @Override
    public void Init(@NonNull Activity activity, String configInfo, MirotroPayChannelCallback cb) {
        mCallback = cb;
        PayManager payManager = PayManager.getInstance();
        payManager.setContext(activity);
        payManager.initEngine();
        payManager.initChannel();
        payManager.setPayResultCallback(mPayResultCallback);

        String message = "心悦支付初始化成功";
        mCallback.InitCallback(0, message, MirotroPayChannelProxy.messageToJson(0, message, ""));
    }

    @Override
    public void GetProductList(String info) {
        // 心悦渠道直接售卖后台配置的商品
        String message = "获取心悦支付商品列表成功";
        mCallback.GetProductListCallback(0, message, MirotroPayChannelProxy.messageToJson(0, message, info));
    }

    @Override
    public void Buy(@NonNull Activity activity, String info) {
        // Set again so the page opens over the activity making this purchase, which may not be the
        // one given to Init.
        PayManager.getInstance().setContext(activity);

        Map<String, Object> params = new HashMap<>();
        params.put("buyParam", info);
        params.put("userInfo", UserManager.getInstance().getUserInfo().toInfo());

        // The page is shown only after Flutter acknowledges the parameters; an error reply, or a
        // Dart side with no handler, ends the purchase through buyError instead.
        PayManager.getInstance().syncPayParamsToFlutter(params, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                PayManager.getInstance().showPayView();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Log.e(TAG, "syncPayParams error: " + errorCode + " " + errorMessage);
                buyError("支付参数同步失败: " + errorMessage);
            }

            @Override
            public void notImplemented() {
                buyError("支付页面尚未加载");
            }
        });
    }

    @Override
    public void Consume(String info) {
        String message = "心悦支付无需消耗";
        mCallback.ConsumeCallback(0, message, MirotroPayChannelProxy.messageToJson(0, message, info));
    }

    /**
     * Reports a failed purchase with the ERROR code and an empty payload, through the same Buy
     * callback that the page result uses.
     */
    private void buyError(String message) {
        mCallback.BuyCallback(MirotroChannelProxyBuyResult.ERROR, message,
                MirotroPayChannelProxy.messageToJson(MirotroChannelProxyBuyResult.ERROR, message, ""));
    }
}
