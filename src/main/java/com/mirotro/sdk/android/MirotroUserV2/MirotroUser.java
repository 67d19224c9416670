/*
 * Static entry point for the user SDK: every public method forwards to the UserManager singleton,
 * so all calls share that one instance's state. Init writes a debug-level banner, then the current
 * and build versions at error level, then hands the Activity, config and callback to
 * UserManager.init. The version strings are read through the same singleton before its init call
 * runs. The lifecycle methods relay the host Activity's callbacks one to one, and the CHANNEL_
 * constants give fixed login-channel strings.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class MirotroUser {

  public static void Init(Activity activity, MirotroUserConfig config, MirotroUserCallback onCompleteListener) {
    Log.d("[Mirotro]", "----------------------------------------------------------------------------------");
    Log.d("[Mirotro]", ",--.   ,--. ,--.                                      ,---.   ,------.   ,--. ,--. ");
    Log.d("[Mirotro]", " \\  `.'  /  `--' ,--,--,  ,--. ,--. ,--.,--.  ,---.  '   .-'  |  .-.  \\  |  .'   / ");
    Log.d("[Mirotro]", "  .'    \\   ,--. |      \\  \\  '  /  |  ||  | | .-. : `.  `-.  |  |  \\  : |  .   '  ");
    Log.d("[Mirotro]", " /  .'.  \\  |  | |  ||  |   \\   '   '  ''  ' \\   --. .-'    | |  '--'  / |  |\\   \\ ");
    Log.d("[Mirotro]", "'--'   '--' `--' `--''--' .-'  /     `----'   `----' `-----'  `-------'  `--' '--' ");
    Log.d("[Mirotro]", "                          `---'                                                    ");
    Log.d("[Mirotro]", "----------------------------------------------------------------------------------");
    // The labels read "current version" and "build version". These two lines use Log.e while the
    // banner uses Log.d, so they sit at a higher log level.
    Log.e("[Mirotro]", "当前版本 : [" + GetVersion() + "]");
    Log.e("[Mirotro]", "构建版本 : [" + GetBuildVersion() + "]");
    // The config and callback objects are passed on as given, with no null check here.
    UserManager.getInstance().init(activity, config, onCompleteListener);
  }

  public static void Login() {
    UserManager.getInstance().login();
  }

  public static void Logout() {
    UserManager.getInstance().logout();
  }

  public static void BindAccount() {
    UserManager.getInstance().bindAccount();
  }

  public static void OnGuestLogin(String loginChannel) {
    UserManager.getInstance().onGuestLogin(loginChannel);
  }

  public static void SetStatisticsCallback(MirotroUserStatisticsCallback statisticsCallback) {
    UserManager.getInstance().setStatisticsCallback(statisticsCallback);
  }

  public static void SetSelectGameListener(MirotroUserSelectGameLoginListener listener){
    UserManager.getInstance().setSelectGameListener(listener);
  }

  public static String GetUserAgreement() { return UserManager.getInstance().GetUserAgreement(); }

  public static String GetCurrentLoginChannel() { return UserManager.getInstance().GetCurrentLoginChannel(); }

  /**
   * The public name says channel token, but the value goes to UserManager.setGameToken under the
   * parameter name gameToken.
   */
  public static void SetChannelToken(String gameToken) { UserManager.getInstance().setGameToken(gameToken); }

  public static String GetPrivacyAgreement() {
    return UserManager.getInstance().GetPrivacyAgreement();
  }

  /**
   * Each value is its constant name with CHANNEL_ replaced by LOGIN_, e.g. CHANNEL_GOOGLE holds
   * "LOGIN_GOOGLE".
   */
  public final static String CHANNEL_ALI_PHONE = "LOGIN_ALI_PHONE";
  public final static String CHANNEL_FACEBOOK = "LOGIN_FACEBOOK";
  public final static String CHANNEL_AUTH_APP = "LOGIN_AUTH_APP";
  public final static String CHANNEL_GOOGLE = "LOGIN_GOOGLE";
  public final static String CHANNEL_HUAWEI_GAME = "LOGIN_HUAWEI_GAME";
  public final static String CHANNEL_APPLE = "LOGIN_APPLE";

  public static void InitSP(Activity activity) {
    UserManager.getInstance().InitSP(activity);
  }

  /** 显示悬浮球（关闭自动显示悬浮球后手动调用） */
  public static void ShowFloatBall() {
    UserManager.getInstance().showFloatBallFromClient();
  }

  public static boolean HasAgreement() {
    return UserManager.getInstance().HasAgreement();
  }

  public static void SetAgreement() {
    UserManager.getInstance().SetAgreement();
  }

  public static String GetVersion() { return UserManager.getInstance().GetVersion(); }

  public static String GetBuildVersion() { return UserManager.getInstance().GetBuildVersion(); }

  // ==================== Activity 生命周期 ====================

  public static void onCreate(Activity activity) {
    // Each lifecycle method takes the Activity it is called from, except onNewIntent, which passes
    // only the Intent.
    UserManager.getInstance().onCreate(activity);
  }

  public static void onStart(Activity activity) {
    UserManager.getInstance().onStart(activity);
  }

  public static void onRestart(Activity activity) {
    UserManager.getInstance().onRestart(activity);
  }

  public static void onPause(Activity activity) {
    UserManager.getInstance().onPause(activity);
  }

  public static void onResume(Activity activity) {
    UserManager.getInstance().onResume(activity);
  }

  public static void onStop(Activity activity) {
    UserManager.getInstance().onStop(activity);
  }

  public static void onDestroy(Activity activity) {
    UserManager.getInstance().onDestroy(activity);
  }

  public static void onNewIntent(Intent intent) {
    UserManager.getInstance().onNewIntent(intent);
  }

  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // requestCode, resultCode and data are passed on unchanged with the Activity, and this method
    // does no filtering by request code.
    UserManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
  }
}
