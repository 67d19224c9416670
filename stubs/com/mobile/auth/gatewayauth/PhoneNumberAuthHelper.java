// Stand-in for Aliyun's number sign-in (a sign-in service not on these machines). There is no
// SIM here, so the environment check and getLoginToken report failure; only a test's own call
// to setReplies may set the codes and token it reports. It answers on the main thread after
// the call returns, as the real service does.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_LOGIN = 2;

    private static final String CODE_NO_SIM = "600007";
    private static PhoneNumberAuthHelper instance;

    private static String envCode = CODE_NO_SIM;
    private static String loginCode = CODE_NO_SIM;
    private static String loginToken = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    /** What the environment check and the sign-in report from now on (tests only). */
    public static void setReplies(String envCheckCode, String loginTokenCode, String token) {
        envCode = envCheckCode;
        loginCode = loginTokenCode;
        loginToken = token;
    }

    public void setAuthSDKInfo(String secretInfo) {
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void setAuthPageUseDayLight(boolean useDayLight) {
    }

    public void checkEnvAvailable(int serviceType) {
        answer(envCode, null);
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener preLoginListener) {
        String ret = reply(envCode, null);
        handler.post(() -> {
            if (envCode.equals("600024")) {
                preLoginListener.onTokenSuccess(ret);
            } else {
                preLoginListener.onTokenFailed("", ret);
            }
        });
    }

    public void getLoginToken(Context context, int timeout) {
        if ("600000".equals(loginCode)) {
            // the sign-in page comes up first, then the user signs in
            answer("600001", null);
        }
        answer(loginCode, loginToken);
    }

    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
    }

    private void answer(String code, String token) {
        String ret = reply(code, token);
        boolean success = code.equals("600000") || code.equals("600001") || code.equals("600024");
        handler.post(() -> {
            if (success) {
                listener.onTokenSuccess(ret);
            } else {
                listener.onTokenFailed(ret);
            }
        });
    }

    private static String reply(String code, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", code.equals(CODE_NO_SIM) ? "未检测到sim卡" : "code " + code);
            if (token != null) {
                json.put("token", token);
            }
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
