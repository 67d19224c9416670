/*
 * Holds one login channel's settings in public fields and serializes the seven string settings
 * into a JSON object string. The status and className fields are left out of that string.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroLoginConfig {

    public String ChannelName;
    public String AppId;
    public String AppKey;
    public String ProtocolUrl;
    public String PrivacyUrl;
    public String Extension1;
    public String Extension2;
    /**
     * Starts false and nothing in this class changes it.
     */
    public boolean status = false;
    public String className;

    public String toJsonString() {
        JSONObject obj = new JSONObject();
        try {
            // A null field becomes an empty string, so all seven keys always appear in the output.
            obj.put("ChannelName", ChannelName != null ? ChannelName : "");
            obj.put("AppId",       AppId != null ? AppId : "");
            obj.put("AppKey",      AppKey != null ? AppKey : "");
            obj.put("ProtocolUrl", ProtocolUrl != null ? ProtocolUrl : "");
            obj.put("PrivacyUrl",  PrivacyUrl != null ? PrivacyUrl : "");
            obj.put("Extension1",  Extension1 != null ? Extension1 : "");
            obj.put("Extension2",  Extension2 != null ? Extension2 : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
