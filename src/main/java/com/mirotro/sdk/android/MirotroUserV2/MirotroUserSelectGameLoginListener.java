/*
 * Single-method listener whose implementer gets a no-argument, no-result notification through
 * onSelectGameLogin.
 */
package com.mirotro.sdk.android.MirotroUserV2;

public interface MirotroUserSelectGameLoginListener {

    // 选择了游戏登陆
    void onSelectGameLogin();
}
