/*
 * Provides static helpers over one process-wide SharedPreferences instance, plus builders for
 * small JSON reply strings. InitSharedPreferences must run before any storage helper, since each
 * of them dereferences the shared instance. The device UUID and the bubble cache used by
 * MirotroUserProfile are both kept in it.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserTools {
    /**
     * Set once by InitSharedPreferences and shared by every storage helper.
     */
    private static SharedPreferences mSharedPreferences;

    // SP
    protected static void InitSharedPreferences(Activity activity, String spName){
        // The first call wins; later calls with another file name are ignored.
        if (mSharedPreferences != null) {
            return;
        }
        mSharedPreferences = activity.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }
    /**
     * Handles a request such as {"method":"set","key":"k","value":"v"}: "get" returns the stored
     * value or "", "set" and "remove" return "success", and an unknown method or an unparsable
     * request returns "".
     */
    protected static String dataStorage(String callbackJson) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(callbackJson);
            String operation = jsonObject.getString("method");
            String key = jsonObject.getString("key");
            switch (operation) {
                case "get":
                    result = mSharedPreferences.getString(key, "");
                    break;
                case "set":
                    String data = jsonObject.getString("value");
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString(key, data);
                    //使用apply方法
                    //虽然它没有返回boolean，但它将更改立即提交到内存中
                    //然后以异步方式将其提交到磁盘上。而commit方法是同步写磁盘。
                    editor.apply();

                    result = "success";
                    break;
                case "remove":
                    SharedPreferences.Editor editor1 = mSharedPreferences.edit();
                    editor1.remove(key);
                    editor1.apply();
                    result = "success";
                    break;
            }

        } catch (JSONException e) {
            Log.e("[tools]", "dataStorage: " + e.getMessage());
        }
        return result;
    }
    protected static String SPGetString(String key){
        return mSharedPreferences.getString(key, "");
    }
    protected static void SPSetString(String key,String value){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
    /**
     * Generates a random UUID on first use and stores it under "mirotro_uuid", so later calls
     * return the same value until that key is removed, for example through a dataStorage "remove".
     */
    protected static String GetDeviceUUID() {
        String uuidKey = "mirotro_uuid";
        String uuid = SPGetString(uuidKey);
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SPSetString(uuidKey, uuid);
        }
        return uuid;
    }
    /**
     * Builds a one-field object, {"message": message}, and returns it as a string.
     */
    protected static String GetOnlyMessageJson(String message){
        Map<String, String> map = new HashMap<>();
        map.put("message", message);
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }
    /**
     * On a JSONException the partly filled object is still returned. A null data leaves the "data"
     * key out, since org.json removes a key when it is put with null.
     */
    public static String messageToJson(int code,String message,Object data){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code",code);
            jsonObject.put("message",message);
            jsonObject.put("data",data);
        } catch (JSONException e){
            Log.e("[MirotroSDK]", "MessageToJson: " + e.getMessage());
        }
        return jsonObject.toString();
    }

}
