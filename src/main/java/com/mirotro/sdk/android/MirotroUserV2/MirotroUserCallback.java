/*
 * Callback passed to MirotroUser.Init; four of its five methods receive a code and message.
 */
package com.mirotro.sdk.android.MirotroUserV2;

public interface MirotroUserCallback {
  void GuestLogin();
  void LogoutCallback(int code, String msg);
  void LoginCallback(int code, String msg);
  void InitCallback(int code, String msg);
  void GameTimeOut(int code, String msg);
}
