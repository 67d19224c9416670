/*
 * Turns one server configuration JSON string into login-channel settings, floating-ball and bubble
 * flags, and agreement and privacy links. The constructor runs one parser per section. Each parser
 * reparses the whole string, reads its own object under "data" and catches its own JSONException,
 * so a missing or malformed section leaves only that section at its defaults. The custom-protocol
 * parser must run before the Ali parser, which copies the protocol and privacy URLs into its
 * channel config. Bubble display also compares against the last title cached through
 * MirotroUserTools, so its SharedPreferences must be initialized before isShowBubble or
 * cacheBubble is called.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.util.Log;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserProfile {
    protected static final String TAG = "[MirotroUserProfile]";
    public String appId;

    /**
     * SharedPreferences key under which cacheBubble stores the last bubble title, compared again
     * in isShowBubble.
     */
    static final String bubbleKey = "MIROTRO_BUBBLE_KEY";
    /**
     * Maps a channel name to its login settings; the doLogin parsers each write one channel key.
     */
    private Map<String, MirotroLoginConfig> mLoginConfigMap;
    /**
     * The raw JSON as given, kept for getOriginString; empty for the no-argument constructor.
     */
    private final String originString;

    private boolean isShowFloatBall = false;
    private boolean isShowBubble = false;
    private String bubbleTitle = "";
    private String bubbleLink = "";


    private boolean useCustomProtocol = false;
    private String customProtocolUrl = "";
    private String customPrivacyUrl = "";

    /**
     * Creates an empty profile with no channels, all flags false and the built-in links; the
     * channel map is created lazily by getLoginConfigMap.
     */
    public MirotroUserProfile() {
        originString = "";
    }

    public MirotroUserProfile(String json) {
        originString = json;
        if (mLoginConfigMap == null) {
            mLoginConfigMap = new HashMap<>();
        }
        Log.d(TAG, "MirotroUserProfile: json = " + json);

        // Must precede doLoginAli, which reads customProtocolUrl and customPrivacyUrl; swapping
        // the two calls would give the Ali config empty links.
        doCustomProtocol(json);
        doFloatBall(json);

        // 渠道
        doLoginAli(json);
        doLoginGoogle(json);
        doLoginHuawei(json);
        doLoginFacebook(json);
        doLoginApple(json);
        doBubble(json);
    }

    private void doFloatBall(String json) {
        MirotroLog.logD("处理悬浮球配置");
        try {
            // getJSONObject throws when "data" or "FloatBallV3" is absent, so a missing section
            // ends in the catch block.
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject floatBall = data.getJSONObject("FloatBallV3");
            if (floatBall != null) {
                this.isShowFloatBall = floatBall.getBoolean("status");
            }
        } catch (JSONException e) {
            // Any parse failure, including a non-boolean "status", hides the ball.
            this.isShowFloatBall = false;
            MirotroLog.logD("悬浮球为配置或错误");
        }
    }

    private void doCustomProtocol(String json){
        MirotroLog.logD("处理自定义隐私协议配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject customProtocol = data.getJSONObject("CustomProtocol");
            // Fields are set one at a time, so if "privacy" is missing after status reads true,
            // useCustomProtocol stays true with empty URLs. The getters still fall back to the
            // built-in links because they also check for empty strings.
            this.useCustomProtocol = customProtocol.getBoolean("status");
            this.customPrivacyUrl = customProtocol.getString("privacy");
            this.customProtocolUrl = customProtocol.getString("agreementUrl");
        } catch (JSONException e) {
            MirotroLog.logD("自定义隐私协议未配置或错误。");
        }
    }

    private void doLoginAli(String json) {
        MirotroLog.logD("处理 阿里 登录渠道配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject loginAli = data.getJSONObject("LoginAli");
            MirotroLog.logD("LoginAli : " + loginAli);
            if (loginAli != null) {
                MirotroLoginConfig mirotroLoginConfig = new MirotroLoginConfig();
                mirotroLoginConfig.ChannelName = MirotroUser.CHANNEL_ALI_PHONE;
                // A missing "clientId" or "status" throws before put, so the channel is left out
                // of the map entirely rather than half-filled.
                mirotroLoginConfig.AppKey = loginAli.getString("clientId");
                mirotroLoginConfig.status = loginAli.getBoolean("status");
                mirotroLoginConfig.ProtocolUrl = customProtocolUrl;
                mirotroLoginConfig.PrivacyUrl = customPrivacyUrl;
                mirotroLoginConfig.className = "MirotroLoginAliPhone";
                mLoginConfigMap.put(MirotroUser.CHANNEL_ALI_PHONE, mirotroLoginConfig);
            }
        } catch (JSONException e) {
            MirotroLog.logD("阿里 登录渠道未配置或错误。");
        }
    }

    private void doLoginGoogle(String json) {
        MirotroLog.logD("处理 Google 登录渠道配置");
        // On the "huawei" distribution channel the Google slot is filled from the "LoginAuthApp"
        // section with a different class name; otherwise it comes from "LoginGoogle". Either way
        // the result is stored under CHANNEL_GOOGLE, so only one of the two appears in the map.
        if(MirotroLogic.getInstance().MirotroConfig.channel.equals("huawei")){
            try {
                JSONObject data = new JSONObject(json).getJSONObject("data");
                JSONObject loginGoogle = data.getJSONObject("LoginAuthApp");
                MirotroLog.logD("LoginAuthApp : " + loginGoogle);
                if (loginGoogle != null) {
                    MirotroLoginConfig mirotroLoginConfig = new MirotroLoginConfig();
                    mirotroLoginConfig.ChannelName = MirotroUser.CHANNEL_GOOGLE;
                    mirotroLoginConfig.AppKey = loginGoogle.getString("clientId");
                    mirotroLoginConfig.status = loginGoogle.getBoolean("status");
                    mirotroLoginConfig.className = "MirotroLoginAuthApp";
                    mLoginConfigMap.put(MirotroUser.CHANNEL_GOOGLE,mirotroLoginConfig);

                }
            } catch (JSONException e) {
                MirotroLog.logD("Google 登录渠道未配置或错误。");
            }
        } else {
            try {
                JSONObject data = new JSONObject(json).getJSONObject("data");
                JSONObject loginGoogle = data.getJSONObject("LoginGoogle");
                MirotroLog.logD("LoginGoogle : " + loginGoogle);
                if (loginGoogle != null) {
                    MirotroLoginConfig mirotroLoginConfig = new MirotroLoginConfig();
                    mirotroLoginConfig.ChannelName = MirotroUser.CHANNEL_GOOGLE;
                    mirotroLoginConfig.AppKey = loginGoogle.getString("clientId");
                    mirotroLoginConfig.status = loginGoogle.getBoolean("status");
                    mirotroLoginConfig.className = "MirotroLoginGoogle";
                    mLoginConfigMap.put(MirotroUser.CHANNEL_GOOGLE,mirotroLoginConfig);

                }
            } catch (JSONException e) {
                MirotroLog.logD("Google 登录渠道未配置或错误。");
            }
        }

    }

    private void doLoginHuawei(String json) {
        MirotroLog.logD("处理 Huawei 登录渠道配置");

        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject loginHuawei = data.getJSONObject("LoginHuawei");
            MirotroLog.logD("LoginHuawei : " + loginHuawei);
            if (loginHuawei != null) {
                MirotroLoginConfig mirotroLoginConfig = new MirotroLoginConfig();
                mirotroLoginConfig.ChannelName = MirotroUser.CHANNEL_HUAWEI_GAME;
                mirotroLoginConfig.AppKey = loginHuawei.getString("clientId");
                mirotroLoginConfig.status = loginHuawei.getBoolean("status");
                mirotroLoginConfig.className = "MirotroLoginHuawei";
                mLoginConfigMap.put(MirotroUser.CHANNEL_HUAWEI_GAME,mirotroLoginConfig);

            }
        } catch (JSONException e) {
            MirotroLog.logD("Huawei 登录渠道未配置或错误。");
        }

    }

    private void doLoginFacebook(String json) {
        MirotroLog.logD("处理 Facebook 登录渠道配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject loginFacebook = data.getJSONObject("LoginFacebook");
            MirotroLog.logD("LoginFacebook : " + loginFacebook);
            if (loginFacebook != null) {
                // Only "status" is read for Facebook; AppKey is not set, and unlike the Ali config
                // no protocol links are copied.
                MirotroLoginConfig mirotroLoginConfig = new MirotroLoginConfig();
                mirotroLoginConfig.ChannelName = MirotroUser.CHANNEL_FACEBOOK;
                mirotroLoginConfig.status = loginFacebook.getBoolean("status");
                mirotroLoginConfig.className = "MirotroLoginFacebook";
                mLoginConfigMap.put(MirotroUser.CHANNEL_FACEBOOK,mirotroLoginConfig);

            }
        } catch (JSONException e) {
            MirotroLog.logD("Facebook 登录渠道未配置或错误。");
        }

    }

    private void doLoginApple(String json) {
        MirotroLog.logD("处理 Apple 登录渠道配置");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject loginApple = data.getJSONObject("LoginApple");
            MirotroLog.logD("LoginApple : " + loginApple);
            if (loginApple != null) {
                MirotroLoginConfig mirotroLoginConfig = new MirotroLoginConfig();
                mirotroLoginConfig.ChannelName = MirotroUser.CHANNEL_APPLE;
                mirotroLoginConfig.status = loginApple.getBoolean("status");
                mirotroLoginConfig.AppKey = loginApple.getString("clientId");
                mirotroLoginConfig.className = "MirotroLoginApple";
                mLoginConfigMap.put(MirotroUser.CHANNEL_APPLE,mirotroLoginConfig);
            }
        } catch (JSONException e) {
            MirotroLog.logD("Apple 登录渠道未配置或错误。");
        }
    }

    private void doBubble(String json) {
        MirotroLog.logD("处理气泡数据");
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject bubble = data.getJSONObject("Bubble");
            MirotroLog.logD("Bubble : " + bubble);
            if (bubble != null) {
                this.isShowBubble = bubble.getBoolean("status");
                // "ext" holds a JSON document encoded as a string, so it is parsed a second time
                // to reach its "mirotro" object with the bubble text and link.
                String ext = bubble.getString("ext");
                JSONObject mirotroExt = new JSONObject(ext).getJSONObject("mirotro");
                this.bubbleTitle = mirotroExt.getString("content");
                this.bubbleLink = mirotroExt.getString("link");
            }
        } catch (JSONException e) {
            MirotroLog.logD("气泡 未配置或错误。");
            // Clears a status that may already have been read as true before "ext" or its inner
            // fields failed to parse; the title may still hold a value set before the failure.
            this.isShowBubble = false;
        }
    }


    public String getOriginString() {
        return originString;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect this profile; the
     * map is created here for profiles built with the no-argument constructor.
     */
    public Map<String, MirotroLoginConfig> getLoginConfigMap() {
        if (mLoginConfigMap == null) {
            mLoginConfigMap = new HashMap<>();
        }
        return mLoginConfigMap;
    }

    public String getProtocolUrl(){
       // The custom link is used only when it is enabled and non-empty; for example, status true
       // with "agreementUrl" set to "" returns the built-in page.
       if (useCustomProtocol && !customProtocolUrl.isEmpty()) {
            return customProtocolUrl;
        }else {
            return "https://sdk.example/web/Protocols.html";
       }
    }

    public String getPrivacyUrl(){
        if (useCustomProtocol && !customPrivacyUrl.isEmpty()) {
            return customPrivacyUrl;
        }else {
            return "https://sdk.example/web/Privacy.html";
        }
    }

    public boolean isShowFloatBall() {
        return isShowFloatBall;
    }

    /**
     * True only when the server enabled the bubble, both link and title are non-empty, and the
     * title differs from the one last stored by cacheBubble. For example, a cached "A" and a
     * server title "A" give false, while a server title "B" gives true until cacheBubble stores
     * "B".
     */
    public boolean isShowBubble() {
        if (!isShowBubble) {
            return false;
        }
        if (bubbleLink.isEmpty()) {
            return false;
        }
        if (bubbleTitle.isEmpty()) {
            return false;
        }
        String oldBubbleTitle = MirotroUserTools.SPGetString(bubbleKey);
        return !oldBubbleTitle.equals(bubbleTitle);
    }

    public String getBubbleTitle() {
        return bubbleTitle;
    }

    public String getBubbleLink() {
        return bubbleLink;
    }

    /**
     * Records the current title so that isShowBubble returns false for that same title afterwards.
     */
    public void cacheBubble(){
        MirotroUserTools.SPSetString(bubbleKey,this.getBubbleTitle());
    }

}
