/*
 * Parses an OpenAI-shaped embeddings body from the reply map. getResponse is the only way to fill
 * an instance: it writes the private fields directly, and the getters then return them as they
 * are, including the live list of vectors.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Usage;
import com.zoho.platformai.ai.model.UsageImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an OpenAI embeddings reply: one vector per input.
 */
public class OpenAIEmbedGenerationImpl implements EmbedGeneration {

    private String model;
    private final List<double[]> data = new ArrayList<>();
    private Usage usage;

    public static EmbedGeneration getResponse(HashMap<String, Object> responseMap) {
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        OpenAIEmbedGenerationImpl embedGeneration = new OpenAIEmbedGenerationImpl();
        // A missing model gives null rather than an empty string.
        embedGeneration.model = responseObj.optString("model", null);
        JSONArray dataArr = responseObj.getJSONArray("data");
        for (int i = 0; i < dataArr.length(); i++) {
            JSONArray embedding = dataArr.getJSONObject(i).getJSONArray("embedding");
            // Each vector is copied into an array of that embedding's own length. The vectors are
            // not checked to share one length, and a non-numeric element throws JSONException.
            double[] vector = new double[embedding.length()];
            for (int j = 0; j < vector.length; j++) {
                vector[j] = embedding.getDouble(j);
            }
            embedGeneration.data.add(vector);
        }
        JSONObject usage = responseObj.optJSONObject("usage");
        if (usage != null) {
            // Embedding replies carry no completion count, so it is passed as null; missing prompt
            // or total fields read as 0.
            embedGeneration.usage = new UsageImpl(usage.optInt("prompt_tokens"), null, usage.optInt("total_tokens"));
        }
        return embedGeneration;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public List<double[]> getData() {
        return data;
    }

    @Override
    public Usage getUsage() {
        return usage;
    }
}
