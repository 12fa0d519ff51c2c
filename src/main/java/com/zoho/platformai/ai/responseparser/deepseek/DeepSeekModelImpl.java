/*
 * Turns the JSON body stored under "response" into AIModel entries, one per element of data and in
 * order; AzureModelImpl reuses it. An empty array gives an empty list, while a missing data array
 * or an element without id throws JSONException instead of being skipped.
 */
package com.zoho.platformai.ai.responseparser.deepseek;

import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.AIModelImpl;
import com.zoho.platformai.ai.model.ResponseList;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a model listing ({"data":[{"id"}]}), each model attributed to the given provider.
 */
public class DeepSeekModelImpl {

    public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap, String provider) {
        JSONArray dataArr = new JSONObject(String.valueOf(responseMap.get("response"))).getJSONArray("data");
        ResponseList<AIModel> models = new ResponseList<>();
        for (int i = 0; i < dataArr.length(); i++) {
            models.add(new AIModelImpl(dataArr.getJSONObject(i).getString("id"), provider));
        }
        return models;
    }
}
