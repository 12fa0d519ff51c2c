/*
 * Normalises request payloads and reshapes vendor replies into one common form, keyed by the
 * "ai_vendor" and "category" fields of the request. getInputDataTransformed works on a deep copy
 * of the request and places the prompt from "content" under the key each vendor path expects.
 * getOutputDataTransformed builds a fresh object holding the mapped vendor name, the model and
 * usage where present, and a flat "results" array. OpenAI and Azure OpenAI get per-category
 * handling through the Endpoint enum, and a fixed list of other vendors share one generic path.
 * For any other vendor the input copy is returned as is, and the output holds only the vendor
 * name.
 */
package com.zoho.platformai.ai.responseparser;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.constants.Endpoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer layer that unifies the request payload structure per vendor and category,
 * and reshapes the response data into a uniform structure.
 */
public final class PlatformAITransformer {

    private static final Logger LOGGER = Logger.getLogger(PlatformAITransformer.class.getName());

    public static JSONObject getInputDataTransformed(JSONObject inputObj) {

        // Round-tripping through a string gives an independent deep copy, so the caller's inputObj
        // is never modified; getString below throws JSONException if "ai_vendor" is absent.
        JSONObject transformed_data = new JSONObject(inputObj.toString());

        String ai_vendor = inputObj.getString("ai_vendor");
        if (ai_vendor.equals("openai") || ai_vendor.equals("azure_oai")) {

            String category = inputObj.getString("category");
            String content = null;
            // Endpoint.getEndpoint returns an index into Endpoint.values(), which selects the case
            // below; "category" must be present or getString throws.
            Endpoint endpointEnum = Endpoint.values()[Endpoint.getEndpoint(category)];
            switch(endpointEnum) {
                case CHAT:
                    // A request that already carries a "chat" entry is left untouched; otherwise
                    // "content" is wrapped as a two-message conversation, a fixed system prompt
                    // followed by the user text, and stored under the category name.
                    if(transformed_data.has("chat"))break;
                    content = transformed_data.getString("content");
                    JSONArray chat_array = new JSONArray();
                    JSONObject sys_config = new JSONObject();
                    sys_config.put("role", "system");
                    sys_config.put("content","You are a helpful assistant.");
                    JSONObject human_config = new JSONObject();
                    human_config.put("role", "user");
                    human_config.put("content",content);
                    chat_array.put(sys_config);
                    chat_array.put(human_config);
                    transformed_data.put(category, chat_array);
                    break;
                default:
                    // Every non-chat OpenAI category copies the prompt from "content" to "text",
                    // and the original key is kept as well.
                    content = transformed_data.getString("content");
                    transformed_data.put("text", content);

            }
        } else if (ai_vendor.equals("anthropic") || ai_vendor.equals("google_palm") || ai_vendor.equals("cohere")
                || ai_vendor.equals("google_vertex") || ai_vendor.equals("google_ai") || ai_vendor.equals("zia")) {

            // The category must be present, even though it is not used here
            inputObj.getString("category");
            // A missing "content" throws JSONException; the prompt is copied to "text" for every
            // vendor in this group.
            String content = transformed_data.getString("content");
            transformed_data.put("text", content);

        }
        LOGGER.log(Level.FINE, "Inside Transformer Layer after content unification: {0}", transformed_data);
        return transformed_data;
    }

    /**
     * Builds a new object rather than editing responseObj, so only the fields chosen per vendor
     * and category reach the caller; for a vendor outside both groups the result contains just
     * "ai_vendor".
     */
    public static JSONObject getOutputDataTransformed(JSONObject inputObj, JSONObject responseObj) {
        JSONObject transformed_data = new JSONObject();

        String ai_vendor = inputObj.getString("ai_vendor");
        // The raw vendor string is replaced by whatever PlatformAIConstants.AIVendor.getAIVendor
        // maps it to.
        transformed_data.put("ai_vendor", PlatformAIConstants.AIVendor.getAIVendor(ai_vendor));

        if (ai_vendor.equals("openai") || ai_vendor.equals("azure_oai")) {
            String category = inputObj.getString("category");
            Endpoint endpointEnum = Endpoint.values()[Endpoint.getEndpoint(category)];
            switch(endpointEnum) {
                // Batch responses keep each entry of "data" as its own array, so results becomes
                // an array of arrays; each element must be a JSONArray or getJSONArray throws.
                case COMPLETION_BATCH:
                    transformed_data.put("created_time",responseObj.getLong("created_time"));
                    transformed_data.put("model",responseObj.getString("model"));
                    JSONArray batchResult = new JSONArray();
                    JSONArray batchData = responseObj.getJSONArray("data");
                    for(int i=0;i< batchData.length();i++) {
                        batchResult.put(batchData.getJSONArray(i));
                    }
                    transformed_data.put("results",batchResult);
                    transformed_data.put("usage", responseObj.getJSONObject("usage"));
                    break;
                // Image responses carry no model or usage here; results is the list of "url"
                // strings, one per data entry.
                case IMAGE:
                    transformed_data.put("created_time",responseObj.getLong("created_time"));
                    JSONArray img_result = new JSONArray();
                    JSONArray img_data = responseObj.getJSONArray("data");
                    for(int i=0;i< img_data.length();i++) {
                        img_result.put(img_data.getJSONObject(i).getString("url"));
                    }
                    transformed_data.put("results",img_result);
                    break;
                default:
                    transformed_data.put("created_time",responseObj.getLong("created_time"));
                    transformed_data.put("model",responseObj.getString("model"));
                    JSONArray result = new JSONArray();
                    JSONArray data = responseObj.getJSONArray("data");
                    for(int i=0;i< data.length();i++) {
                        JSONObject dataObj = data.getJSONObject(i);
                        // Prefers a "data" string and falls back to "text"; optString yields an
                        // empty string when neither exists, so data [{"data":"a"},{"text":"b"},{}]
                        // gives results ["a","b",""].
                        result.put(dataObj.has("data")? dataObj.getString("data"): dataObj.optString("text"));
                    }
                    transformed_data.put("results",result);
                    transformed_data.put("usage", responseObj.getJSONObject("usage"));
            }
        } else if (ai_vendor.equals("anthropic") || ai_vendor.equals("google_palm") || ai_vendor.equals("cohere")
                || ai_vendor.equals("google_vertex") || ai_vendor.equals("google_ai") || ai_vendor.equals("zia")) {

            // Model and usage are optional for these vendors, but every data entry must hold a
            // "data" string or getString throws.
            if(responseObj.has("model"))
                transformed_data.put("model",responseObj.getString("model"));
            if(responseObj.has("usage"))
                transformed_data.put("usage", responseObj.getJSONObject("usage"));

            JSONArray result = new JSONArray();
            JSONArray data = responseObj.getJSONArray("data");
            for(int i=0;i< data.length();i++) {
                result.put(data.getJSONObject(i).getString("data"));
            }
            transformed_data.put("results",result);

        }
        LOGGER.log(Level.FINE, "Inside Transformer Layer after content dis-unification: {0}", transformed_data);
        return transformed_data;
    }


}
