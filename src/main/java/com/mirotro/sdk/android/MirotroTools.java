/*
 * Opens a URL inside MirotroPayActivity rather than an external browser, passing the address as an
 * intent extra.
 */
package com.mirotro.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mirotro.sdk.pay.mirotro.MirotroPayActivity;

public class MirotroTools {

    private static final String TAG = "[MirotroTools]";

    public static void openUrlWithWebView(Activity activity, String url) {
        Log.d(TAG, "openUrlWithWebView: url = " + url);
        Intent intent = new Intent();
        intent.setClass(activity, MirotroPayActivity.class);
        // The target activity receives the address under the extra key "url".
        intent.putExtra("url", url);

        activity.startActivity(intent);
    }

}
