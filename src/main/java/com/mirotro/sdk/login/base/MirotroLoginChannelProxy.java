package com.mirotro.sdk.login.base;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 代理接口 <p>
 */
public interface MirotroLoginChannelProxy {

    /**
     * 初始化 SDK
     */
    void Init(@NonNull Activity activity,@NonNull MirotroLoginChannelCallback cb, @NonNull String configInfo);

    /**
     * 登录
     */
    void Login(@NonNull Activity activity);

    /**
     * 注销
     */
    void Logout();

    /**
     * 获取用户资料
     */
    void GetUserInfo();

    default void onRestart(android.app.Activity activity) {

    }

    default void onStart(android.app.Activity activity) {

    }

    default void onResume(android.app.Activity activity) {

    }

    default void onPause(android.app.Activity activity) {

    }

    default void onStop(android.app.Activity activity) {

    }

    default void onDestroy(android.app.Activity activity) {

    }

    default void onNewIntent(android.content.Intent intent) {

    }

    default void onActivityResult(android.app.Activity activity,int requestCode, int resultCode, android.content.Intent data) {

    }

    default void onCreate(android.app.Activity activity) {

    }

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
