/*
 * Holds one product. setInfoWithJsonString or initWithJsonObject fill the server fields from JSON,
 * addChannelJsonObject adds the store price fields, and toJsonString serializes everything. Parse
 * errors are logged rather than thrown, so a product can be left partly filled, with constructor
 * defaults in the remaining fields. getChannelProductId looks up a channel's own product id in the
 * productChannelInfo object.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroPayV2Product {
    public String appId;
    public int status;
    /**
     * Holds whatever JSON value productChannelInfo had; getChannelProductId expects a JSONObject
     * keyed by "Google" or "Huawei".
     */
    public Object channelProductId;
    public Object metaInfo;
    public String mirotroProductId;
    public String productName;
    public String productDes;
    public double amount;
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public String formattedPrice;
    public JSONObject channelProductInfo;

    public MirotroPayV2Product() {
        appId = "";
        status = 0;
        mirotroProductId = "";
        productName = "";
        productDes = "";
        amount = 0;
        formattedPrice = "";
        priceCurrencyCode = "";
        priceAmountMicros = 0;
    }

    public void setInfoWithJsonString(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            initWithJsonObject(jsonObject);
        } catch (JSONException e) {
            Log.e("[Error]", "initWithJsonObject: " + e);
        }
    }

    /**
     * Fields are set in order, and the first missing or mistyped key stops the rest. E.g. without
     * "productDes", appId through productName are set, while amount keeps 0 and channelProductId
     * stays null. "data" is read with opt, so if it is absent only metaInfo is null.
     */
    public void initWithJsonObject(JSONObject jsonObject) {
        try {
            this.appId = jsonObject.getString("appId");
            this.status = jsonObject.getInt("status");
            this.metaInfo = jsonObject.opt("data");
            this.mirotroProductId = jsonObject.getString("productId");
            this.productName = jsonObject.getString("productName");
            this.productDes = jsonObject.getString("productDes");
            this.amount = jsonObject.getDouble("productAmount");
            this.channelProductId = jsonObject.get("productChannelInfo");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("[Error]", "initWithJsonObject: " + e);
        }
    }

    /**
     * The object is kept even when a price key is missing; price fields read before the failure
     * keep their new values and the rest keep their old ones.
     */
    public void addChannelJsonObject(JSONObject channelProductInfo) {
        this.channelProductInfo = channelProductInfo;
        try {
            formattedPrice = channelProductInfo.getString("formattedPrice");
            priceCurrencyCode = channelProductInfo.getString("priceCurrencyCode");
            priceAmountMicros = channelProductInfo.getLong("priceAmountMicros");
        } catch (JSONException e) {
            // missing price fields are left unchanged
        }
    }

    public void addChannelInfo(Object data) {
    }

    /**
     * The CHANNEL_ constant and the plain name select the same key. E.g. with productChannelInfo
     * {"Google":"sku_1"}, both CHANNEL_GOOGLE and "Google" give "sku_1". A missing key is logged
     * and gives "", as does a product whose channel info was never stored.
     */
    public String getChannelProductId(String channelName) {
        String channelPrefix;
        String productId = "";
        switch (channelName) {
            case MirotroPayV2.CHANNEL_GOOGLE:
            case "Google":
                channelPrefix = "Google";
                break;
            case MirotroPayV2.CHANNEL_HUAWEI:
            case "Huawei":
                channelPrefix = "Huawei";
                break;
            default:
                channelPrefix = "";
        }
        if (this.channelProductId == null) {
            return "";
        }
        // Any non-object value, such as a plain string, makes this cast throw ClassCastException,
        // which is not caught here.
        JSONObject object = (JSONObject) this.channelProductId;
        try {
            productId = object.getString(channelPrefix);
        } catch (JSONException e) {
            Log.d("[Error]", "getChannelProductId: " + e);
        }

        return productId;
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    /**
     * Output keys differ from the input keys (mirotroProductId and amount in place of productId
     * and productAmount), so setInfoWithJsonString does not read this format. Null fields such as
     * metaInfo are left out, because JSONObject.put removes the key for a null value.
     */
    public String toJsonString() {
        String jsonString;
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("appId", appId);
            jsonObject.put("status", status);
            jsonObject.put("mirotroProductId", mirotroProductId);
            jsonObject.put("productName", productName);
            jsonObject.put("productDes", productDes);
            jsonObject.put("amount", amount);
            jsonObject.put("channelProductId", channelProductId);
            jsonObject.put("metaInfo", metaInfo);
            jsonObject.put("priceAmountMicros", priceAmountMicros);
            jsonObject.put("priceCurrencyCode", priceCurrencyCode);
            jsonObject.put("formattedPrice", formattedPrice);
            jsonObject.put("channelProductInfo", channelProductInfo);

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            Log.e("[Error]", "initWithJsonObject: " + e);
            jsonString = "";
        }

        return jsonString;
    }

}
