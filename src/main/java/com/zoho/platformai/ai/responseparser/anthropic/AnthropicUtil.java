/*
 * Inspects a stored vendor reply and turns an Anthropic error body into an AIAPIException; any
 * other body passes through untouched.
 */
package com.zoho.platformai.ai.responseparser.anthropic;

import com.zoho.platformai.ai.exception.AIAPIException;

import java.util.HashMap;

import org.json.JSONObject;

public class AnthropicUtil {

    /**
     * Throws when the body is an Anthropic error ({"type":"error","error":{type, message}}).
     */
    public static void checkError(HashMap<String, Object> responseMap, String aiVendor) throws AIAPIException {
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        if ("error".equals(responseObj.optString("type"))) {
            Object status = responseMap.get("status_code");
            // The message is prefixed with the vendor name. The recorded status_code is kept only
            // when it is an Integer of 400 or more, so a 200 or a missing code becomes 400.
            throw new AIAPIException(aiVendor + ": " + responseObj.getJSONObject("error").optString("message"),
                    status instanceof Integer && (Integer) status >= 400 ? (Integer) status : 400, responseObj);
        }
    }
}
