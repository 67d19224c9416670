/*
 * Defines what a payment channel implements: Init takes the activity, a config string and a
 * MirotroPayChannelCallback, while GetProductList, Buy and Consume each take a request string.
 * Purchase result codes are grouped in a source-retained annotation, and messageToJson packs a
 * code, message and payload into a single JSON string.
 */
package com.mirotro.sdk.pay.base;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 代理接口 <p>
 */
public interface MirotroPayChannelProxy {

    /**
     * SOURCE retention drops the annotation from compiled classes, but its fields are implicitly
     * public static final interface constants, so code can still read the codes as plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MirotroChannelProxyBuyResult {
        public static int SUCCESS = 0;
        public static int ERROR = -1;
        public static int USER_CANCELED = 1;
        public static int SERVICE_UNAVAILABLE = 2;
        public static int BILLING_UNAVAILABLE = 3;
        public static int DEVELOPER_ERROR = 4;
        public static int JSON_ERROR = 6;
        public static int PAYING = 7;
    }

    /**
     * 初始化 SDK
     */
    void Init(@NonNull Activity activity, String configInfo, MirotroPayChannelCallback cb);

    /**
     * 拉取商品数据，校验商品信息是否正确
     */
    void GetProductList(String info);

    /**
     * 购买商品
     */
    void Buy(@NonNull Activity activity, String info);

    /**
     * 消费道具
     */
    void Consume(String info);

    /**
     * Builds an object with the keys code, message and data. A null message or data leaves that
     * key out, because JSONObject.put removes the key for null, e.g. (0, "ok", null) gives
     * {"code":0,"message":"ok"}. If put throws, such as for a NaN number in data, the error is
     * logged and the partly filled object is still returned.
     */
    static String messageToJson(int code, String message, Object data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("message", message);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            Log.e("[MirotroSDK]", "MessageToJson: " + e.getMessage());
        }

        return jsonObject.toString();
    }
}
