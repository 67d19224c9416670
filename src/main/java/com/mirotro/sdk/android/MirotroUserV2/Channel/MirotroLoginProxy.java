/*
 * Contract that each login channel implements: it is set up through Init with an Activity, a
 * config and a listener, then driven by the login, token, logout and user-info calls. It also
 * receives the host Activity's lifecycle events.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

import android.app.Activity;
import android.content.Intent;

public interface MirotroLoginProxy {

    /**
     * These are the status codes reported by getStatus; success is 0, while uninitialized is -1.
     */
    int STATUS_UNINITIALIZED = -1;
    int STATUS_INITIALIZE_SUCCESS = 0;
    int STATUS_INITIALIZING = 1;
    int STATUS_INITIALIZE_FAILURE = 2;

    void Init(Activity context, MirotroLoginConfig config, MirotroLoginListener listener);
    void Login(Activity context);
    void RefreshToken(String authCode);
    void Logout();
    void GetUserInfo();
    String getResultString();
    String getName();

    int getStatus();

    void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);
    void onCreate(Activity context);
    void onDestroy(Activity context);
    void onNewIntent(Intent intent);
    void onPause(Activity context);
    void onRestart(Activity context);
    void onResume(Activity context);
    void onStart(Activity context);
    void onStop(Activity context);
}
