/*
 * Links native code with the Flutter pay engine through one shared instance. initEngine and
 * initChannel set up the engine and route Dart calls to handleFlutterNotification. Dart can ask to
 * open a URL in the built-in WebView or in the external browser, or report a payment outcome. The
 * outcome closes the Flutter pay screen and is passed to the registered PayResultCallback.
 * setContext must be given an activity first, because showPayView and openBrowser use it without a
 * null check.
 */
package com.mirotro.sdk.pay.mirotro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mirotro.sdk.android.BaseManager;
import com.mirotro.sdk.android.MirotroTools;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: 支付管理类 <p>
 */
public class PayManager extends BaseManager {
    private static final String TAG = "[PayManager]";

    private Activity context;
    private PayResultCallback payResultCallback;

    /**
     * Refers to the Flutter pay screen while it is shown. closePayView finishes that screen and
     * clears this field.
     */
    protected PayActivity payActivity = null;

    private PayManager() {
    }

    public void setContext(@NonNull Activity context) {
        this.context = context;
    }

    /**
     * Only one callback is kept, and a later call replaces the earlier one. After
     * removePayResultCallback, results are only logged.
     */
    public void setPayResultCallback(PayResultCallback callback) {
        this.payResultCallback = callback;
    }

    public void removePayResultCallback() {
        this.payResultCallback = null;
    }

    @Override
    public Activity getContext() {
        return context;
    }

    public static PayManager getInstance() {
        return PayManager.PayManagerHolder.INSTANCE;
    }

    @Override
    protected void initEngine() {
        flutterManager.initPayEngine();
    }

    @Override
    protected void initChannel() {
        // Dart calls on the pay channel are routed to handleFlutterNotification.
        flutterManager.initPayChannel(this::handleFlutterNotification);
    }

    @Override
    protected void handleFlutterNotification(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        Object arguments = call.arguments;
        // These are the defaults onPayResult uses when a field is missing or cannot be read: code
        // -1, the failure message, and no data.
        int code = -1;
        String message = "支付失败";
        Object data = null;
        switch (method) {
            case "openWeb":
                String url = "";
                // A String argument is parsed as JSON, and a Map is read directly. A Map url that
                // is not a String throws ClassCastException, which is caught and logged. url then
                // stays empty, and the call is answered with error -1. Any other argument type
                // also leaves url empty.
                try {
                    if (arguments instanceof String) {
                        JSONObject json = new JSONObject((String) arguments);
                        url = json.optString("url", "");
                    } else if (arguments instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) arguments;
                        if (map.containsKey("url")) {
                            url = (String) map.get("url");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析 URL 异常: " + e.getMessage());
                }

                if (!url.isEmpty()) {
                    openWeb(url);
                    // Dart is told success once opening has been attempted; failures inside
                    // openWeb are only logged.
                    result.success("");
                } else {
                    Log.e(TAG, "openWeb: URL 为空, arguments=" + arguments);
                    result.error("-1", "URL 为空", null);
                }
                break;
            case "openBrowser":
                // 支持两种参数格式:
                // 1. JSON 字符串: {"url": "https://..."}
                // 2. Map: {"url": "https://..."}
                String browserUrl = "";
                try {
                    if (arguments instanceof String) {
                        JSONObject json = new JSONObject((String) arguments);
                        browserUrl = json.optString("url", "");
                    } else if (arguments instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) arguments;
                        if (map.containsKey("url")) {
                            browserUrl = (String) map.get("url");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析 URL 异常: " + e.getMessage());
                }

                // Answered the same way as openWeb: success once the browser is started, error -1
                // when no URL was found.
                if (!browserUrl.isEmpty()) {
                    openBrowser(browserUrl);
                    result.success("");
                } else {
                    Log.e(TAG, "openWeb: URL 为空, arguments=" + arguments);
                    result.error("-1", "URL 为空", null);
                }
                break;
            case "onPayResult":
                // 支持两种参数格式:
                // 1. JSON 字符串: {"code": 0, "message": "成功", "data": {...}}
                // 2. Map: {"code": 0, "message": "成功", "data": {...}}
                try {
                    if (arguments instanceof String) {
                        JSONObject json = new JSONObject((String) arguments);
                        code = json.optInt("code", -1);
                        message = json.optString("message", "支付失败");
                        // json.get keeps data as the parsed JSONObject, JSONArray or plain value.
                        data = json.has("data") ? json.get("data") : null;
                    } else if (arguments instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) arguments;
                        if (map.containsKey("code")) {
                            // The Map code must be an Integer. A Long, for example, throws and the
                            // catch logs it; code stays -1, and message and data keep their
                            // defaults too, because the remaining reads are skipped.
                            code = (Integer) map.get("code");
                        }
                        if (map.containsKey("message")) {
                            message = (String) map.get("message");
                        }
                        data = map.get("data");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析支付结果异常: " + e.getMessage());
                }
                // Dart always gets success, even when parsing failed. The pay screen is then
                // closed and the result passed on, in that order.
                result.success("");
                closePayView();
                doPayResult(code, message, data);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    protected MethodChannel currentChannel() {
        return flutterManager.getPayChannel();
    }

    public void syncPayParamsToFlutter(Map<String, Object> data, MethodChannel.Result callback) {
        // Sends the map to Dart as method syncPayParams through callFlutter; the callback receives
        // Dart's reply.
        callFlutter("syncPayParams", data, callback);
    }

    protected void showPayView() {
        // Runs on the UI thread because it starts an activity. The intent reuses the cached pay
        // engine by name with a transparent background, so the Flutter screen is drawn over the
        // current activity.
        getContext().runOnUiThread(() -> {
            // 创建 FlutterActivity 的参数
            FlutterActivity.CachedEngineIntentBuilder builder = new FlutterActivity.CachedEngineIntentBuilder(PayActivity.class, flutterManager.getPayEngineName())
                    .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent);

            Intent intent = builder.build(getContext());
            getContext().startActivity(intent);
        });
    }

    void closePayView() {
        if (payActivity != null) {
            // Clearing the field after finish makes any repeated call do nothing.
            payActivity.finish();
            // 清空引用
            payActivity = null;
        }
    }

    void doPayResult(int code, String message, Object data) {
        if (payResultCallback != null) {
            payResultCallback.onPayResult(code, message, data);
        } else {
            Log.w(TAG, "payResultCallback is null");
        }
    }

    /**
     * 打开内置 WebView
     *
     * @param url 要打开的 URL
     */
    private void openWeb(String url) {
        try {
            // 获取 Activity 引用
            Activity activity = getContext();
            // Without an activity the request is dropped with a log entry. Any exception while
            // opening is also only logged.
            if (activity == null) {
                Log.e(TAG, "openWeb: Context is null");
                return;
            }

            // 直接使用 MirotroTools 打开内置 WebView
            MirotroTools.openUrlWithWebView(activity, url);
        } catch (Exception e) {
            Log.e(TAG, "打开网页失败: " + e.getMessage());
        }
    }

    /**
     * 使用外部浏览器打开 URL
     *
     * @param url 要打开的 URL
     */
    private void openBrowser(String url) {
        // A null or empty URL is ignored. Otherwise the system picks an app for ACTION_VIEW,
        // started from the activity passed to setContext.
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getContext().startActivity(intent);
        }
    }

    private static class PayManagerHolder {
        /**
         * Created when PayManagerHolder is first loaded, which happens on the first getInstance
         * call; class loading makes this creation thread-safe.
         */
        private static final PayManager INSTANCE = new PayManager();
    }

    @Override
    protected void initParam() {
    }
}
