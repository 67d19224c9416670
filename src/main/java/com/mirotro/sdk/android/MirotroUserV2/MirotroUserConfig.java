/*
 * Holds the settings passed to MirotroUser.Init and turns them, together with device details, into
 * one JSON string. It is filled through public fields and setters, or from a JSON string whose
 * appId, env and showLog keys are required and whose two version keys are optional. ToJsonString
 * adds a base URL and package name taken from the MirotroLogic singleton, so that singleton must
 * be set up when it is called.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.os.Build;
import android.util.Log;

import com.mirotro.sdk.android.MirotroLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserConfig {
    /**
     * The JSON constructor stores any integer read from env, so env is not limited to these five
     * codes.
     */
    public static final int dev = 0; // 测试环境
    public static final int beta = 1; // 灰度环境
    public static final int gold = 2; // 现网环境
    public static final int osBeta = 3; // 海外灰度环境
    public static final int os = 4; // 海外现网环境

    public boolean ShowLog = false;
    public int env = gold;

    public String MirotroAppId;

    /**
     * 是否自动显示悬浮球
     * <p>
     * - false: 不自动显示，需手动调用 {@link MirotroUser#ShowFloatBall()} 显示
     * - true: 自动显示（默认）
     *
     * @see #setAutoShowFloatBall(boolean)
     */
    private boolean autoShowFloatBall = true;

    // ==================== SDK 默认配置（支持外部注入）====================

    /** 是否显示选择游戏登录 */
    private boolean showSelectGameLogin = false;

    /** 更新弹窗样式：true=Fragment版本，false=Activity版本 */
    private boolean useFragmentForUpdateDialog = false;

    /** 是否检查热更新 */
    private boolean checkHotUpdate = true;

    /** SDK默认资源版本号 */
    private int sdkDefaultResourceVersion = 5;

    /** SDK默认版本号 */
    private String sdkDefaultVersion = "3.0.0";

    /** 用户协议URL */
    private String userAgreementUrl = "";

    /** 隐私协议URL */
    private String privacyPolicyUrl = "";

    // ==================== 原有配置 ====================

    // 渠道
    public String channel = "official";

    // 登录渠道
    public List<String> loginChannel = new ArrayList<>();

    public String PackageName;

    /**
     * Empty by default and written to the info map as deviceIdMirotro. It is protected, so it is
     * set from this package or a subclass.
     */
    protected String distinctId = "";

    public String deviceId;


    public MirotroUserConfig() {}

    /**
     * The three required keys are read in order with throwing getters, and a JSONException skips
     * everything after the failing key. For example, with no "env" key, MirotroAppId is set but
     * env stays gold, ShowLog stays false and both version defaults stay unchanged. A string that
     * is not JSON leaves every field at its default.
     */
    public MirotroUserConfig(String configString) {
        try {
            JSONObject jsonObject = new JSONObject(configString);
            this.MirotroAppId = jsonObject.getString("appId");
            this.env = jsonObject.getInt("env");
            this.ShowLog = jsonObject.getBoolean("showLog");
            // SDK默认资源版本（支持 JSON 配置注入）
            this.sdkDefaultResourceVersion = Math.max(0,
                    jsonObject.optInt("sdkDefaultResourceVersion", this.sdkDefaultResourceVersion));
            // SDK默认版本号（支持 JSON 配置注入）
            String versionStr = jsonObject.optString("sdkDefaultVersion", this.sdkDefaultVersion);
            if (versionStr != null && !versionStr.trim().isEmpty()) {
                this.sdkDefaultVersion = versionStr.trim();
            }
        } catch (JSONException e) {
            // The exception is only logged, so the caller gets a partly filled object with no
            // other sign of failure.
            Log.e("", "MirotroUserConfig: " + e);
        }
    }

    public void setShowSelectGameLogin(boolean showSelectGameLogin){
        this.showSelectGameLogin = showSelectGameLogin;
    }

    /**
     * 设置是否自动显示悬浮球
     *
     * @param autoShowFloatBall true=自动显示悬浮球（默认值）
     *                          false=不自动显示，需手动调用 {@link MirotroUser#ShowFloatBall()}
     */
    public void setAutoShowFloatBall(boolean autoShowFloatBall) {
        this.autoShowFloatBall = autoShowFloatBall;
    }

    /**
     * 获取是否自动显示悬浮球配置
     *
     * @return true=自动显示，false=不显示
     */
    public boolean getAutoShowFloatBall() {
        return autoShowFloatBall;
    }

    // ==================== 配置项 Getter/Setter ====================

    /**
     * 设置更新弹窗样式
     *
     * @param useFragment true=Fragment版本，false=Activity版本
     */
    public void setUseFragmentForUpdateDialog(boolean useFragment) {
        this.useFragmentForUpdateDialog = useFragment;
    }

    /** 是否使用 Fragment 版本的更新弹窗 */
    public boolean isUseFragmentForUpdateDialog() {
        return useFragmentForUpdateDialog;
    }

    /** 设置是否检查热更新 */
    public void setCheckHotUpdate(boolean checkHotUpdate) {
        this.checkHotUpdate = checkHotUpdate;
    }

    /** 是否检查热更新 */
    public boolean isCheckHotUpdate() {
        return checkHotUpdate;
    }

    /** 设置SDK默认资源版本号 */
    public void setSdkDefaultResourceVersion(int version) {
        this.sdkDefaultResourceVersion = Math.max(0, version);
    }

    /** 获取SDK默认资源版本号 */
    public int getSdkDefaultResourceVersion() {
        return sdkDefaultResourceVersion;
    }

    /** 设置SDK默认版本号 */
    public void setSdkDefaultVersion(String version) {
        // Null or blank input is ignored and the previous version is kept.
        if (version != null && !version.trim().isEmpty()) {
            this.sdkDefaultVersion = version.trim();
        }
    }

    /** 获取SDK默认版本号 */
    public String getSdkDefaultVersion() {
        return sdkDefaultVersion;
    }

    /** 设置用户协议URL */
    public void setUserAgreementUrl(String url) {
        this.userAgreementUrl = url;
    }

    /** 获取用户协议URL */
    public String getUserAgreementUrl() {
        return userAgreementUrl;
    }

    /** 设置隐私协议URL */
    public void setPrivacyPolicyUrl(String url) {
        this.privacyPolicyUrl = url;
    }

    /** 获取隐私协议URL */
    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    /**
     * Builds a flat HashMap and converts it with JSONObject, which also turns the nested info map
     * into a nested object. Key order in the output is not fixed, because HashMap has no order.
     * autoShowFloatBall and loginChannel are not written here.
     */
    protected String ToJsonString() {
        HashMap<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("mirotroAppId", MirotroAppId);
        // Reads the base URL from the MirotroLogic singleton at call time instead of storing it in
        // this object.
        jsonObject.put("baseUrl", MirotroLogic.getInstance().GetBaseUrl());
        jsonObject.put("showLog", ShowLog);
        jsonObject.put("env", env);
        jsonObject.put("showSelectGameLogin", showSelectGameLogin);
        // SDK默认配置
        jsonObject.put("useFragmentForUpdateDialog", useFragmentForUpdateDialog);
        jsonObject.put("checkHotUpdate", checkHotUpdate);
        jsonObject.put("sdkDefaultResourceVersion", sdkDefaultResourceVersion);
        jsonObject.put("sdkDefaultVersion", sdkDefaultVersion);
        jsonObject.put("userAgreementUrl", getUserAgreementUrl());
        jsonObject.put("privacyPolicyUrl", getPrivacyPolicyUrl());
        jsonObject.put("channel", channel);

        jsonObject.put("info", getInfo());

        JSONObject jsonObjectConfig = new JSONObject(jsonObject);
        return jsonObjectConfig.toString();
    }

    private HashMap<String, String> getInfo() {
        HashMap<String, String> param = new HashMap<>();

        param.put("deviceLocal", getLocal());
        param.put("systemName", getSystemName());
        param.put("systemVersion", getSystemVersion());

        param.put("manufacturer", getManufacturer());
        param.put("model", getModel());
        param.put("deviceId", getDeviceId());
        param.put("deviceIdMirotro", getDeviceIdMirotro());
        param.put("packageName", getPackageName());
        // sdkVersion is read through MirotroUser.GetVersion, i.e. the UserManager singleton, not
        // from the sdkDefaultVersion field.
        param.put("sdkVersion", MirotroUser.GetVersion());

        return param;
    }

    private String getLocal() {
        return Locale.getDefault().toString();
    }
    private String getSystemName() {
        // systemName receives the release string such as "13", while systemVersion below receives
        // the API level as text, e.g. 33 becomes "33".
        return Build.VERSION.RELEASE;
    }
    private String getSystemVersion() {
        return "" + Build.VERSION.SDK_INT;
    }

    private String getManufacturer() {
        return Build.MANUFACTURER;
    }
    private String getModel() {
        return Build.MODEL;
    }
    private String getDeviceId() {
        return deviceId;
    }
    private String getDeviceIdMirotro() {
        return distinctId;
    }

    private String getPackageName() {
        // Calls getPackageName on the MirotroLogic context, so that context must be non-null when
        // ToJsonString runs.
        return MirotroLogic.getInstance().getContext().getPackageName();
    }
}
