/*
 * Holds a user name and password and serializes them into a JSON object string through toJson.
 */
package com.mirotro.sdk.android.MirotroPush;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroPushConfig {
    public String user;
    public String password;

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            // A null field leaves its key out, because JSONObject.put with a null value removes
            // the mapping instead of storing null.
            object.put("user", this.user);
            object.put("password", this.password);
        } catch (JSONException e) {

        }

        return object.toString();
    }
}
