/*
 * Uniform result envelope with a numeric code, a message and an optional payload, where code 0
 * marks success. Factories build success or failure values, and fromJson and tryFromJson read the
 * same three fields from JSON text.
 */
package com.mirotro.sdk.android.xinyoushe;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
  public int code;
  public String message;
  public Object data;

  public Response() {
  }

  public static Response success(Object data) {
    Response response = new Response();
    response.code = 0;
    response.message = "success";
    response.data = data;
    return response;
  }

  public static Response success() {
    return success(null);
  }

  public static Response failure(int code, String message) {
    Response response = new Response();
    response.code = code;
    response.message = message;
    response.data = null;
    return response;
  }

  public static Response failure(String message) {
    // Failures without an explicit code use 1.
    return failure(1, message);
  }

  public static Response fromJson(String json) throws JSONException {
    JSONObject jsonObject = new JSONObject(json);
    Response response = new Response();
    response.code = jsonObject.getInt("code");
    response.message = jsonObject.getString("message");

    // A missing key and an explicit JSON null both leave data null, so callers need not tell them
    // apart.
    if (jsonObject.has("data") && !jsonObject.isNull("data")) {
      response.data = jsonObject.get("data");
    } else {
      response.data = null;
    }

    return response;
  }

  /**
   * Never throws on malformed JSON; the parse error becomes a failure with code 1 and the parser
   * message appended.
   */
  public static Response tryFromJson(String json) {
    try {
      return fromJson(json);
    } catch (JSONException e) {
      return failure("JSON解析失败: " + e.getMessage());
    }
  }

}
