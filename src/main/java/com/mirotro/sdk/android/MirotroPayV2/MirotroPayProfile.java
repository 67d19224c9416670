/*
 * Builds the per-channel payment settings from a JSON string once, in the constructor, and exposes
 * them as a map keyed by the MirotroPayV2 channel constants. The constructor parses only the
 * Google channel: it reads data.PayGoogle.status into a MirotroPayConfig stored under
 * CHANNEL_GOOGLE. Any parse failure is logged and that channel is left out, so callers see an
 * empty map instead of an exception.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroPayProfile {

    protected static final String TAG = "[MirotroUserProfile]";
    private final String originString;
    public String appId;
    private Map<String, MirotroPayConfig> mChannelConfigMap;

    public MirotroPayProfile(String originString) {
        MirotroLog.logD("支付 初始化 - 读取配置 : " + originString);
        this.originString = originString;
        // The field has no initializer, so this check always creates the map before the channel
        // parsers write into it.
        if (mChannelConfigMap == null) {
            mChannelConfigMap = new HashMap<>();
        }

        doPayGoogle(originString);
    }

    private void doPayGoogle(String originString) {
        MirotroLog.logD("处理 Google 支付渠道配置");
        try {

            JSONObject dataJson;
            dataJson = new JSONObject(originString).getJSONObject("data");
            JSONObject object = dataJson.getJSONObject("PayGoogle");
            if (object != null) {
                MirotroPayConfig config = new MirotroPayConfig();

                // A missing "status" throws before the put, so a half-filled config is never
                // stored; e.g. {"data":{"PayGoogle":{}}} leaves the map empty.
                config.status = object.getBoolean("status");

                mChannelConfigMap.put(MirotroPayV2.CHANNEL_GOOGLE, config);
            }
        } catch (JSONException e) {
            MirotroLog.logD("Google 支付渠道未配置或错误。");
        }
    }

    private void doPayHuawei(String jsonString) {
        MirotroLog.logD("处理 Huawei 支付渠道配置");
        try {
            JSONObject dataJson;
            dataJson = new JSONObject(jsonString).getJSONObject("data");
            JSONObject object = dataJson.getJSONObject("PayHuawei");
            if (object != null) {
                MirotroPayConfig config = new MirotroPayConfig();
                config.status = object.getBoolean("status");

                mChannelConfigMap.put(MirotroPayV2.CHANNEL_HUAWEI, config);
            }
        } catch (JSONException e) {
            MirotroLog.logD("Huawei 支付渠道未配置或错误。");
        }
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes are seen by every later
     * caller.
     */
    public Map<String, MirotroPayConfig> getChannelConfigMap() {
        if (mChannelConfigMap == null) {
            mChannelConfigMap = new HashMap<>();
        }
        return mChannelConfigMap;
    }

}
