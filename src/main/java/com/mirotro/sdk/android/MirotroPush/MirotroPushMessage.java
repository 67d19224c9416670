/*
 * Parses a pushed JSON string into a payload string and a numeric type, falling back to type 0
 * when parsing fails.
 */
package com.mirotro.sdk.android.MirotroPush;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroPushMessage {
    String payloadString;
    int type;

    public MirotroPushMessage(String jsonString){
        try{
            JSONObject object = new JSONObject(jsonString);
            payloadString = object.getString("payload");
            type = object.getInt("type");
        }catch (JSONException e){
            Log.e("[mirotro]","推送信息格式错误：" + jsonString);
            type = 0;
            payloadString = jsonString;
        }
    }
}
