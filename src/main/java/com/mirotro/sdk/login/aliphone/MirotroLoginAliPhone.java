/*
 * Wraps PhoneNumberAuthHelper for one-tap phone login behind the MirotroLoginChannelProxy
 * interface. Init parses a JSON config, configures the helper and its login page, then runs an
 * environment check. A single TokenResultListener receives both that check's result and later
 * login results, and currentState decides which kind each one is. Results pass through
 * DoAliInitResult or DoAliLoginCallback into DoInitCallback or DoLoginCallback, which update the
 * state and report to the MirotroLoginChannelCallback. Login, Logout and GetUserInfo require
 * STATE_INIT_SUCCESS, and a successful login caches its token as the user info until Logout clears
 * it.
 */
package com.mirotro.sdk.login.aliphone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mirotro.sdk.login.base.MirotroLoginChannelCallback;
import com.mirotro.sdk.login.base.MirotroLoginChannelProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroLoginAliPhone implements MirotroLoginChannelProxy {
    private static final String TAG = "[mirotroLoginAli]";

    /**
     * State flow: NOT_INIT, then INITIALING while the helper is set up, then CHECK_BEFORE during
     * checkEnvAvailable, then CHECK_AFTER unless the check already succeeded. DoInitCallback ends
     * this in either INIT_SUCCESS or NOT_INIT.
     */
    private static final int STATE_INIT_SUCCESS = 0;
    private static final int STATE_CHECK_AFTER = 7;
    private static final int STATE_CHECK_BEFORE = 8;
    private static final int STATE_INITIALING = 9;
    private static final int STATE_NOT_INIT = 10;

    private Activity mContext;
    /**
     * These are the default agreement links; non-empty ProtocolUrl and PrivacyUrl values from the
     * init config replace them.
     */
    private String mPrivacyUrl = "https://sdk-portal.example/web/Privacy.html";
    private String mProtocolUrl = "https://sdk-portal.example/web/Protocols.html";
    private MirotroLoginChannelCallback mListener;
    private PhoneNumberAuthHelper mAliAuthHelper;
    /**
     * Holds {"accessToken": token} from the last successful login; it is null before any login and
     * after Logout.
     */
    private JSONObject mCacheUserInfo;
    private int currentState = STATE_NOT_INIT;
    // 设置回调监听
    private final TokenResultListener mTokenListener = new TokenResultListener() {
        @Override
        public void onTokenSuccess(String ret) {
            Log.d(TAG, "onTokenSuccess: " + ret);
            // One listener serves both phases. In a check state the payload is the init result, in
            // INIT_SUCCESS it is a login result, and in NOT_INIT or INITIALING it is reported as
            // an unknown error.
            if (currentState == STATE_CHECK_BEFORE || currentState == STATE_CHECK_AFTER) {
                DoAliInitResult(ret);
            } else if (currentState == STATE_INIT_SUCCESS) {
                DoAliLoginCallback(ret);
            } else {
                DoAliUnknownError(ret);
            }
        }

        @Override
        public void onTokenFailed(String ret) {
            Log.d(TAG, "onTokenFailed: " + ret);
            Log.d(TAG, "onTokenFailed: currentState = " + currentState);
            // Failures are routed exactly like successes; DoAliInitResult and DoAliLoginCallback
            // tell them apart by the payload's code field.
            if (currentState == STATE_CHECK_BEFORE || currentState == STATE_CHECK_AFTER) {
                DoAliInitResult(ret);
            } else if (currentState == STATE_INIT_SUCCESS) {
                DoAliLoginCallback(ret);
            } else {
                DoAliUnknownError(ret);
            }
        }
    };

    @Override
    public void Init(Activity context, MirotroLoginChannelCallback listener, String config) {
        internalInit(context, listener, config);
    }

    @Override
    public void Login(Activity context) {
        internalLogin(context);
    }

    @Override
    public void Logout() {
        internalLogout();
    }

    @Override
    public void GetUserInfo() {
        internalGetUserInfo();
    }

    private void internalInit(Activity context, MirotroLoginChannelCallback listener, String config) {
        mContext = context;
        mListener = listener;

        // A repeated Init after success re-reports success through DoInitCallback, which also
        // repeats the login page pre-acceleration.
        if (currentState == STATE_INIT_SUCCESS) {
            DoInitCallback(0, "心悦 Ali Phone SDK 已经初始化完毕");
            return;
        }

        // Any other state means setup or a check is running. The caller gets code 0 now, and
        // DoInitCallback later delivers the real result to the newly stored listener.
        if (currentState != STATE_NOT_INIT) {
            // 检查结果仍由 DoInitCallback 返回，这里不改状态
            mListener.InitCallback(0, "心悦 Ali Phone SDK 正在初始化",
                    MirotroLoginChannelProxy.messageToJson(0, "心悦 Ali Phone SDK 正在初始化", ""));
            return;
        }

        String appKey;

        // All three keys must exist, otherwise getString throws and init fails with -1. Empty URL
        // values keep the defaults, but an empty AppKey fails.
        try {
            JSONObject jsonObject = new JSONObject(config);
            appKey = jsonObject.getString("AppKey");
            String protocolUrl = jsonObject.getString("ProtocolUrl");
            String privacyUrl = jsonObject.getString("PrivacyUrl");
            if (!protocolUrl.isEmpty()) {
                mProtocolUrl = protocolUrl;
            }
            if (!privacyUrl.isEmpty()) {
                mPrivacyUrl = privacyUrl;
            }
        } catch (JSONException e) {
            DoInitCallback(-1, "心悦 Ali Phone SDK 初始化参数错误");
            return;
        }

        if (appKey.isEmpty()) {
            DoInitCallback(-1, "心悦 Ali Phone SDK 初始化参数错误");
            return;
        }

        // Leaving NOT_INIT here sends any further Init call into the "initializing" branch above.
        currentState = STATE_INITIALING;

        // The helper is created once and reused when Init is retried. If creation throws,
        // DoInitCallback(-1) resets the state to NOT_INIT.
        if (mAliAuthHelper == null){
            try {
                mAliAuthHelper = PhoneNumberAuthHelper.getInstance(context, mTokenListener);
            } catch (Exception e) {
                DoInitCallback(-1, "心悦 Ali Phone SDK 发生未知错误！" + e.getMessage());
                return;
            }
        }

        // 设置SDK的AppID
        mAliAuthHelper.setAuthSDKInfo(appKey);

        // 加载自定义配置
        mAliAuthHelper.setAuthUIConfig(getUIConfig());

        mAliAuthHelper.setAuthPageUseDayLight(false);

        // CHECK_BEFORE is set before the call so that a result delivered synchronously inside
        // checkEnvAvailable is still routed as an init result.
        currentState = STATE_CHECK_BEFORE;
        mAliAuthHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);

        // If the check already succeeded synchronously, INIT_SUCCESS must not be overwritten with
        // CHECK_AFTER.
        if (currentState == STATE_INIT_SUCCESS) {
            return;
        }

        // CHECK_AFTER makes a result that arrives after checkEnvAvailable returns go to
        // DoAliInitResult.
        currentState = STATE_CHECK_AFTER;
    }

    void internalLogin(Activity context) {
        Log.d(TAG, "internalLogin: currentState = " + currentState);
        // Before init finishes, the refusal goes to InitCallback with -1, not to LoginCallback.
        if (currentState != STATE_INIT_SUCCESS) {
            // 不改状态：正在进行的环境检查仍返回初始化结果
            mListener.InitCallback(-1, "心悦 Ali Phone SDK 尚未初始化！",
                    MirotroLoginChannelProxy.messageToJson(-1, "心悦 Ali Phone SDK 尚未初始化！", ""));
            return;
        }

        // A null activity falls back to the one stored by Init; the UI-thread hop always uses that
        // stored activity.
        final Activity loginContext = (context == null) ? mContext : context;

        mContext.runOnUiThread(() -> {
            // The result returns through mTokenListener as a login result, because the state is
            // INIT_SUCCESS here.
            mAliAuthHelper.getLoginToken(loginContext, 15000);
        });
    }

    private void internalLogout() {
        if (currentState != STATE_INIT_SUCCESS) {
            Log.e(TAG, "心悦 Ali Phone SDK 尚未初始化");
            return;
        }

        // Logout only drops the cached token; the auth SDK itself is not called.
        mCacheUserInfo = null;
        mListener.LogoutCallback(0, "心悦 Ali Phone SDK 退出登录成功！", MirotroLoginChannelProxy.messageToJson(0, "心悦 Ali Phone SDK 退出登录成功！", ""));
    }

    private void internalGetUserInfo() {
        if (currentState != STATE_INIT_SUCCESS) {
            Log.e(TAG, "心悦 Ali Phone SDK 尚未初始化");
            return;
        }

        // User info is served from the cache, so it reflects only the last successful login.
        if (mCacheUserInfo == null) {
            mListener.GetUserInfoCallback(-1, "心悦 Ali Phone SDK 尚未登录！", MirotroLoginChannelProxy.messageToJson(-1, "心悦 Ali Phone SDK 尚未登录！", ""));
        } else {
            mListener.GetUserInfoCallback(0, "心悦 Ali Phone SDK 用户信息", MirotroLoginChannelProxy.messageToJson(0, "心悦 Ali Phone SDK 用户信息", mCacheUserInfo));
        }
    }

    private void DoAliInitResult(String ret) {
        String msg;
        int code = -1;
        try {
            JSONObject jsonObject = new JSONObject(ret);
            String aliCode = jsonObject.getString("code");
            // Only the code string 600024 counts as success. Any other code, or unparsable JSON,
            // reports -1 and resets the state to NOT_INIT.
            if (aliCode.equals("600024")) {
                code = 0;
                msg = "心悦 Ali Phone SDK 初始化成功！";
            } else {
                msg = "心悦 Ali Phone SDK 初始化失败，Ali 错误码：" + aliCode;
            }
        } catch (JSONException e) {
            Log.e(TAG, "DoAliInitResult catch : " + e);
            msg = "心悦 Ali Phone SDK Json 解析错误！";
        }

        DoInitCallback(code, msg);
    }

    private void DoAliAccelerateLoginPage() {
        // Pre-fetches for the login page with the same 15000 value that getLoginToken uses; the
        // outcome is only logged.
        mAliAuthHelper.accelerateLoginPage(15000, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {
                Log.d(TAG, "accelerateLoginPage: " + vendor);
            }

            @Override
            public void onTokenFailed(String vendor, String ret) {
                Log.d(TAG, "accelerateLoginPage: " + vendor + "- " + ret);
            }
        });
    }

    private void DoAliLoginCallback(String ret) {
        int code = 0;
        String msg;
        JSONObject jsonObjectResult = new JSONObject();

        Log.d(TAG, "阿里登录回调: " + ret);
        try {
            JSONObject jsonObject = new JSONObject(ret);
            String aliCode = jsonObject.getString("code");
            // msg is read before the code is checked, so a payload without msg fails with -1 even
            // when it carries a token.
            String rawMsg = jsonObject.getString("msg");

            // Code 600001 returns with no callback at all, so the login page is neither closed nor
            // reported.
            if (aliCode.equals("600001")) {
                return;
            }

            if (!aliCode.equals("600000")) {
                // Other codes are passed on numerically. For example, {"code":"123","msg":"x"}
                // gives the listener 123, the message "错误 : 123 x" and the data {"code":"123"}.
                code = Integer.parseInt(aliCode);
                msg = "错误 : " + aliCode + " " + rawMsg;
                jsonObjectResult.put("code", aliCode);
            } else {
                // The same object holding accessToken becomes both the cached user info and the
                // login data.
                String token = jsonObject.getString("token");
                jsonObjectResult.put("accessToken", token);
                mCacheUserInfo = jsonObjectResult;
                msg = "心悦 Ali Phone SDK 登录成功！";
            }
        } catch (JSONException e) {
            Log.e(TAG, "DoAliLoginCallback catch : " + e);
            code = -1;
            msg = "心悦 Ali Phone SDK Json 解析错误！";
        }

        // After a JSON error the data sent is {} unless a field had already been put.
        DoLoginCallback(code, msg, jsonObjectResult.toString());
    }

    private void DoAliUnknownError(String ret) {
        // The raw SDK payload is forwarded as the data.
        mListener.UnknownError(-1, "心悦 Ali Phone SDK 发生未知错误！"
                , MirotroLoginChannelProxy.messageToJson(-1, "心悦 Ali Phone SDK 发生未知错误！", ret));
    }

    private void DoInitCallback(int code, String msg) {
        // Any non-zero code resets the state to NOT_INIT, so the next Init runs the full setup
        // again.
        if (code == 0) {
            currentState = STATE_INIT_SUCCESS;
            // 预拉起以加速授权页面的弹出速度
            DoAliAccelerateLoginPage();
        } else {
            currentState = STATE_NOT_INIT;
        }

        mListener.InitCallback(code, msg, MirotroLoginChannelProxy.messageToJson(code, msg, ""));
    }

    private void DoLoginCallback(int code, String msg, Object data) {
        // Every reported login outcome hides the loading indicator and closes the auth page before
        // the listener is told.
        mAliAuthHelper.hideLoginLoading();
        mAliAuthHelper.quitLoginPage();
        mListener.LoginCallback(code, msg, MirotroLoginChannelProxy.messageToJson(code, msg, data));
    }

    /**
     * APP自定义view配置
     */
    private AuthUIConfig getUIConfig() {
        // Reads mContext for the button drawable and mProtocolUrl and mPrivacyUrl for the links,
        // so internalInit sets these before it calls this method.
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder();
        // SCREEN_ORIENTATION_BEHIND gives the auth page the same orientation as the activity
        // beneath it.
        builder.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        builder.setStatusBarHidden(true);

        // 底部弹窗
        builder.setDialogHeight(320).setDialogWidth(363);

        // Logo
        builder.setLogoImgPath("t_logo");
        builder.setLogoHeight(30).setLogoWidth(130).setLogoOffsetY(0);

        // 导航栏
        builder.setNavColor(0xffd03f32).setNavHidden(true).setNavText("心悦互娱").setNavTextColor(Color.BLACK);

        // 一键登录框
        builder.setNumFieldOffsetY(42);

        // Slogan 文字样式、位置等
        builder.setSloganOffsetY(75).setSloganTextSizeDp(12).setSloganTextColor(0xff7a7a7a);

        // 登录按钮
        builder.setLogBtnHeight(40).setLogBtnWidth(260).setLogBtnOffsetY(115).setLogBtnTextSizeDp(14)
                .setLogBtnBackgroundDrawable(mContext.getDrawable(R.drawable.button)).setLogBtnText("本机号码一键登录");

        // 切换账号
        builder.setSwitchAccHidden(false).setSwitchAccText("其他登录方式").setSwitchAccTextColor(0xffd03f32).setSwitchOffsetY(173)
                .setSwitchAccTextSizeDp(12);

        // 协议
        builder.setAppPrivacyOne("心悦游戏用户协议", mProtocolUrl)
                .setAppPrivacyTwo("隐私协议", mPrivacyUrl).setPrivacyOffsetY_B(20).setProtocolGravity(Gravity.START);

        builder.setAppPrivacyColor(0xff7a7a7a, 0xffd03f32);
        builder.setPrivacyTextSizeDp(12);

        builder.setCheckedImgPath("t_check");
        builder.setUncheckedImgPath("t_uncheck");
        builder.setLightColor(false).setWebNavColor(0xffd03f32);

        return builder.create();
    }
}
