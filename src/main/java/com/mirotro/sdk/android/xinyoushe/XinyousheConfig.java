/*
 * Holds SDK settings, an app id, base URL, environment and channel, and converts them to and from
 * JSON text.
 */
package com.mirotro.sdk.android.xinyoushe;

import android.util.Log;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XinyousheConfig {
    public String MirotroAppId = "";
    public String baseUrl = "";
    public int env = MirotroUserConfig.gold;
    public String channel = "official";

    public XinyousheConfig() {
    }

    public XinyousheConfig(String jsonText) {
        // Keys are read in order; at the first missing or mistyped key, later fields keep their
        // defaults, earlier ones stay set, and the error is only logged.
        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            this.MirotroAppId = jsonObject.getString("mirotroAppId");
            this.baseUrl = jsonObject.getString("baseUrl");
            this.env = jsonObject.getInt("env");
            this.channel = jsonObject.getString("channel");
        }catch (JSONException e){
            Log.e("[xinyoushe]", "初始化配置错误" + e.getMessage());
        }
    }

    public String ToJsonString() {
        Map<String, Object> data = new HashMap<>();
        data.put("mirotroAppId", MirotroAppId);
        // The app id goes out under both mirotroAppId and appId; the JSON constructor reads only
        // mirotroAppId.
        data.put("appId", MirotroAppId);
        data.put("baseUrl", baseUrl);
        data.put("env", env);
        data.put("channel", channel);

        JSONObject jsonObject = new JSONObject(data);

        return jsonObject.toString();
    }
}
