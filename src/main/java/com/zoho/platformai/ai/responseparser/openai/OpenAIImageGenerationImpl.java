/*
 * Parses an OpenAI-shaped images body into its creation time and a list of images in reply order.
 * getResponse fills the fields, and the getters return them as they are.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.model.Image;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.ImageImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an OpenAI images reply: its creation time and the URL of each image.
 */
public class OpenAIImageGenerationImpl implements ImageGeneration {

    private long createdTime;
    private final List<Image> data = new ArrayList<>();

    public static ImageGeneration getResponse(HashMap<String, Object> responseMap) {
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        OpenAIImageGenerationImpl imageGeneration = new OpenAIImageGenerationImpl();
        // A missing created field reads as 0.
        imageGeneration.createdTime = responseObj.optLong("created");
        JSONArray dataArr = responseObj.getJSONArray("data");
        for (int i = 0; i < dataArr.length(); i++) {
            // An entry without url still yields an image, holding null, so there is always one
            // image per data element.
            imageGeneration.data.add(new ImageImpl(dataArr.getJSONObject(i).optString("url", null)));
        }
        return imageGeneration;
    }

    @Override
    public long getCreated_time() {
        return createdTime;
    }

    @Override
    public List<Image> getData() {
        return data;
    }
}
