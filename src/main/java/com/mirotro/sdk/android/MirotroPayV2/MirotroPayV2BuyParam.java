/*
 * Purchase request pairing a product with an ext string, with a JSON serializer.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroPayV2BuyParam {
    public MirotroPayV2Product mirotroProduct;
    public String ext;

    @Override
    public String toString() {
        return "MirotroPayParam{" +
                ", mirotroProduct=" + mirotroProduct +
                ", ext='" + ext + '\'' +
                '}';
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        String jsonString;
        try {
            jsonObject.put("ext", ext);
            // The product goes in as its own JSON string, so readers must parse it a second time.
            // A null mirotroProduct throws NullPointerException, which is not caught here.
            jsonObject.put("product", mirotroProduct.toJsonString());


            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            Log.e("[MirotroPayParam]", "Json 解析错误!");
            // On a JSON failure, callers get an empty string instead of an exception.
            jsonString = "";
        }
        return jsonString;
    }
}
