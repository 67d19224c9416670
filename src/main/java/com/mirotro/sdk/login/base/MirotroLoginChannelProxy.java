/*
 * Defines the contract for a login channel: Init receives the host activity, a result callback and
 * a config string, and then Login, Logout and GetUserInfo drive the channel. The activity
 * lifecycle hooks have empty defaults, so an implementation can react only to the events it needs.
 * messageToJson builds the code/message/data result string.
 */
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

    /**
     * Each lifecycle hook does nothing by default, so an implementation overrides only the ones it
     * needs.
     */
    default void onRestart(Activity activity) {

    }

    default void onStart(Activity activity) {

    }

    default void onResume(Activity activity) {

    }

    default void onPause(Activity activity) {

    }

    default void onStop(Activity activity) {

    }

    default void onDestroy(Activity activity) {

    }

    default void onNewIntent(Intent intent) {

    }

    default void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data) {

    }

    default void onCreate(Activity activity) {

    }

    /**
     * On a JSONException the error is logged and the object built so far is returned. For example,
     * a failure on data still yields code and message. A null data leaves out the data key, since
     * JSONObject.put removes a key when given null.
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
