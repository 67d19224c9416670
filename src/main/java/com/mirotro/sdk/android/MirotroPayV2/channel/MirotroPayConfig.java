/*
 * Holds one payment channel's settings in public mutable fields and turns them into a JSON string
 * in toString, writing null text fields as empty strings.
 */
package com.mirotro.sdk.android.MirotroPayV2.channel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聚钱配置
 */
public class MirotroPayConfig {
// { ChannelName, AppId, AppKey, Extension1, Extension2 }
    public String ChannelName;

    public String AppId; // 渠道申请

    public String AppKey; // 渠道申请

    public String Extension1; // 扩展

    public String Extension2; // 扩展

    /**
     * Starts as false, and toString writes it as a JSON boolean rather than as text.
     */
    public boolean status = false;

    public MirotroPayConfig() {

    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            // Mapping null to "" keeps all five text keys present in the output.
            jo.put("ChannelName", ChannelName == null ? "" : ChannelName);
            jo.put("AppId", AppId == null ? "" : AppId);
            jo.put("AppKey", AppKey == null ? "" : AppKey);
            jo.put("Extension1", Extension1 == null ? "" : Extension1);
            jo.put("Extension2", Extension2 == null ? "" : Extension2);
            jo.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put fails, the keys added so far are still returned instead of an exception.
        return jo.toString();
    }
}
