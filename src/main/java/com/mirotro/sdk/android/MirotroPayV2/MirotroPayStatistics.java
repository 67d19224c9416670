/*
 * Builds analytics events for payment initialization, product list fetches and purchase starts,
 * and forwards each one to the Flutter side. Each entry point maps a channel constant to a display
 * label and packs its arguments into a properties map. It then wraps that map with a fixed event
 * name into JSON and hands the text to sendStatistics. sendStatistics sends the text through
 * MirotroPayLogic's channel and discards the reply. No state is kept between calls.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MirotroPayStatistics {

    private static final String TAG = "MirotroPayStatistics";
    /**
     * These are values for the status argument; they are sent as-is, so the receiving side sees
     * these exact labels.
     */
    protected static final String PayInitStatusStart = "初始化开始";
    protected static final String PayInitStatusSuccess = "初始化成功";
    protected static final String PayInitStatusFailure = "初始化失败";

    protected static final String GetProductListMirotroSuccess = "心悦后台配置成功";
    protected static final String GetProductListMirotroFailure = "心悦后台配置失败";
    protected static final String GetProductListStart = "开始";
    protected static final String GetProductListEnd = "结束";
    protected static final String GetProductListChannelStart = "渠道开始";
    protected static final String GetProductListChannelSuccess = "渠道成功";
    protected static final String GetProductListChannelFailure = "渠道失败";

    /**
     * Event names used for the eventName key; each entry point uses exactly one of them.
     */
    private static final String EventNamePayInit = "mirotro_sdk_pay_init";
    private static final String EventNamePayGetProductList = "mirotro_sdk_pay_get_product_list";
    private static final String EventNamePayStart = "mirotro_sdk_pay_start";

    protected static void StatisticsPayInit(String channelName, String status) {
        // A string switch compares with equals against the channel constants, and an unknown id
        // gets the fallback label. A null channelName throws NullPointerException before any event
        // is sent.
        switch (channelName) {
            case MirotroPayV2.CHANNEL_GOOGLE:
                channelName = "Google";
                break;
            case MirotroPayV2.CHANNEL_HUAWEI:
                channelName = "华为";
                break;
            case MirotroPayV2.CHANNEL_MIROTRO:
                channelName = "心悦";
                break;
            default:
                channelName = "错误";
                break;
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("channel", channelName);
        properties.put("status", status);

        Map<String, Object> map = new HashMap<>();
        map.put("eventName", EventNamePayInit);
        map.put("properties", properties);
        // org.json wraps the nested map as an object, giving text like
        // {"eventName":"mirotro_sdk_pay_init","properties":{"channel":...,"status":...}}; HashMap
        // key order is not fixed.
        JSONObject jsonObject = new JSONObject(map);
        sendStatistics(jsonObject.toString());
    }

    /**
     * Uses the same channel mapping as StatisticsPayInit, and adds code and message to the
     * properties unchanged.
     */
    protected static void StatisticsPayGetProductList(String channelName, String status, int code, String message) {
        switch (channelName) {
            case MirotroPayV2.CHANNEL_GOOGLE:
                channelName = "Google";
                break;
            case MirotroPayV2.CHANNEL_HUAWEI:
                channelName = "华为";
                break;
            case MirotroPayV2.CHANNEL_MIROTRO:
                channelName = "心悦";
                break;
            default:
                channelName = "错误";
                break;
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("channel", channelName);
        properties.put("status", status);
        properties.put("code", code);
        properties.put("message", message);

        Map<String, Object> map = new HashMap<>();
        map.put("eventName", EventNamePayGetProductList);
        map.put("properties", properties);
        JSONObject jsonObject = new JSONObject(map);
        sendStatistics(jsonObject.toString());
    }

    /**
     * Records which productId a purchase began with; this event carries no status.
     */
    protected static void StatisticsPayStart(String channelName, String productId) {
        switch (channelName) {
            case MirotroPayV2.CHANNEL_GOOGLE:
                channelName = "Google";
                break;
            case MirotroPayV2.CHANNEL_HUAWEI:
                channelName = "华为";
                break;
            case MirotroPayV2.CHANNEL_MIROTRO:
                channelName = "心悦";
                break;
            default:
                channelName = "错误";
                break;
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("channel", channelName);
        properties.put("productId", productId);

        Map<String, Object> map = new HashMap<>();
        map.put("eventName", EventNamePayStart);
        map.put("properties", properties);
        JSONObject jsonObject = new JSONObject(map);
        sendStatistics(jsonObject.toString());
    }

    /**
     * Method name the Flutter side must handle to receive these events.
     */
    private static final String nativeCallFlutterMethodStatisticsPay = "pay_nativeCallFlutterMethodStatisticsPay";

    /**
     * Fire-and-forget: all three callbacks are empty, so a Flutter error or an unregistered
     * handler is silently ignored and never reaches the caller.
     */
    private static void sendStatistics(String message) {

        MirotroPayLogic.getInstance().callFlutter(nativeCallFlutterMethodStatisticsPay, message, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });

    }

}
