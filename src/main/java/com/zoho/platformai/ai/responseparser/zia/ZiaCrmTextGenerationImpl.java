/*
 * Four public entry points route Zia CRM replies to one private parser. Only insights selects the
 * result by task; the others take the result whole. Each returns a TextGeneration with the reply's
 * id, the reading's model and exactly one text.
 */
package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.TextImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads Zia CRM replies, {"data":{"id":…,"result":R}}. R is the text, except for insights, where R is
 * {task: value} and the value of the reading's task is taken.
 */
public class ZiaCrmTextGenerationImpl extends TextGenerationImpl {

    public static TextGeneration getRephraseResponse(String response, Reading reading) throws AIException {
        return getResponse(response, reading, false);
    }

    public static TextGeneration getInsightsResponse(String response, Reading reading) throws AIException {
        return getResponse(response, reading, true);
    }

    public static TextGeneration getFAQResponse(String response, Reading reading) throws AIException {
        return getResponse(response, reading, false);
    }

    public static TextGeneration getGenerateResponse(String response, Reading reading) throws AIException {
        return getResponse(response, reading, false);
    }

    private static TextGeneration getResponse(String response, Reading reading, boolean byTask) throws AIException {
        // A missing body is reported separately from a malformed one.
        if (response == null) {
            throw new AIException("No response from Zia");
        }
        try {
            JSONObject data = new JSONObject(response).getJSONObject("data");
            Object result = data.get("result");
            if (byTask) {
                // A result that is not an object throws ClassCastException, and a task absent from
                // it throws JSONException; both end as AIException. Example: result {"summary":"a
                // b"} with task summary gives "a b".
                result = ((JSONObject) result).get(reading.getTask());
            }
            ZiaCrmTextGenerationImpl textGeneration = new ZiaCrmTextGenerationImpl();
            textGeneration.setId(data.optString("id", null));
            // The model comes from the reading, since the reply's model is not read.
            textGeneration.setModel(reading.getModel());
            List<Text> texts = new ArrayList<>();
            // toString keeps a non-string result as JSON text, so a keyword array yields ["a","b"]
            // instead of failing.
            texts.add(new TextImpl(result.toString()));
            textGeneration.setData(texts);
            return textGeneration;
        } catch (JSONException | ClassCastException e) {
            // The whole raw body is included in the message.
            throw new AIException("Invalid response from Zia: " + response);
        }
    }
}
