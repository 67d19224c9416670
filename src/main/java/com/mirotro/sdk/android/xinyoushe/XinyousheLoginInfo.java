/*
 * Holds login identity strings, all initialized to "" rather than null, and converts them to and
 * from JSON. The parsing constructor reads only uuid, uuidToken, uid, uidToken and appId, which
 * leaves the three channel fields empty. ToJsonString writes all eight fields, so a parse followed
 * by a serialize produces empty channel values.
 */
package com.mirotro.sdk.android.xinyoushe;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class XinyousheLoginInfo {
    public String uid = "";
    public String uuid = "";
    public String uuidToken = "";
    public String uidToken = "";
    public String appId = "";

    public String channelUid = "";

    public String channelToken = "";

    public String channelName = "";

    public XinyousheLoginInfo() {
    }

    public XinyousheLoginInfo(String jsonText) {
        try {
            // Text that does not parse as a JSON object is rethrown as an unchecked
            // RuntimeException, so callers see no checked exception.
            JSONObject jsonObject = new JSONObject(jsonText);
            // Each key is read only if present, so an absent key keeps its "" default.
            if (jsonObject.has("uuid")) {
                this.uuid = jsonObject.getString("uuid");
            }
            if (jsonObject.has("uuidToken")) {
                this.uuidToken = jsonObject.getString("uuidToken");
            }
            if (jsonObject.has("uid")) {
                this.uid = jsonObject.getString("uid");
            }
            if (jsonObject.has("uidToken")) {
                this.uidToken = jsonObject.getString("uidToken");
            }
            if (jsonObject.has("appId")) {
                this.appId = jsonObject.getString("appId");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String ToJsonString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", uuid);
            jsonObject.put("uuidToken", uuidToken);
            jsonObject.put("uid", uid);
            jsonObject.put("uidToken", uidToken);
            jsonObject.put("appId", appId);
            // The channel fields are always written, as "" when unset.
            jsonObject.put("channelName", channelName);
            jsonObject.put("channelUid", channelUid);
            jsonObject.put("channelToken", channelToken);
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e("[xinyoushe]", "初始化用户信息错误" + e.getMessage());
            // On failure this logs the error and returns "", which callers cannot tell apart from
            // an empty result.
            return "";
        }
    }
}
