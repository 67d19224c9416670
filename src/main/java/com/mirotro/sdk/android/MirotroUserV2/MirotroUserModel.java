/*
 * Holds one user's login result. The constructor parses it from the raw login response and keeps
 * that string unchanged for later callbacks. updateUserInfo can then merge a second JSON payload
 * carrying uuid fields. getCallbackInfo and toInfo serialize the result back to JSON for callers.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import com.mirotro.sdk.android.MirotroLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserModel {

    private String uuid;
    private String uidToken;
    private String uid;
    private String uuidToken;
    private String phone;
    private String areaCode;
    private final String originJson;
    /**
     * Stays -1 when the response cannot be parsed or has no integer "code".
     */
    private int code = -1;

    private String channelInfo;

    public MirotroUserModel(String responseString) {
        originJson = responseString;

        try {
            final JSONObject jsonObject = new JSONObject(originJson);
            // Keys are read in order and the first missing one throws, so every field after it
            // stays null. For example, a response without "phone" keeps token and uid but leaves
            // phone and areaCode null.
            code = jsonObject.getInt("code");
            JSONObject data = jsonObject.getJSONObject("data");
            uidToken = data.getString("token");
            uid = data.getString("uid");
            phone = data.getString("phone");
            areaCode = data.getString("areaCode");
        } catch (JSONException e) {
            MirotroLog.logE("登录数据错误！" + e.toString());
        }

    }

    /**
     * Replaces the uid and uidToken set by the constructor. A missing key stops the update
     * partway, leaving earlier fields changed. A null obj throws NullPointerException, not
     * JSONException.
     */
    public void updateUserInfo(Object obj) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject( obj.toString());
            uuid = jsonObject.getString("uuid");
            uuidToken = jsonObject.getString("uuidToken");
            uid = jsonObject.getString("uid");
            uidToken = jsonObject.getString("uidToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getUuid() {
        return uuid;
    }

    public String getUid() {
        return uid;
    }

    public String getUidToken() {
        return uidToken;
    }

    public String getPhone() { return phone; }

    public String getOriginString() {
        return originJson;
    }

    public int getCode() {
        return code;
    }

    /**
     * channelInfo is added to a fresh copy parsed from the original response, so originJson itself
     * never changes.
     */
    public String getCallbackInfo() {
        try {
            JSONObject jsonObject = new JSONObject(originJson);
            jsonObject.put("channelInfo", channelInfo);
            return jsonObject.toString();
        } catch (JSONException e) {
            return originJson;
        }
    }

    public String toInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", uuid);
            jsonObject.put("uuidToken", uuidToken);
            jsonObject.put("uid", uid);
            jsonObject.put("uidToken", uidToken);
            // jwt repeats uidToken and mirotroJwt repeats uuidToken, so each token appears under
            // two keys.
            jsonObject.put("jwt", uidToken);
            jsonObject.put("mirotroJwt", uuidToken);
            jsonObject.put("appId", UserManager.getInstance().mConfig.MirotroAppId);
            return  jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

    }

    public void setChannelInfo(String channelInfo){
        this.channelInfo = channelInfo;
    }
}
