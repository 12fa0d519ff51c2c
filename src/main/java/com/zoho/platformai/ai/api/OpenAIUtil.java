/*
 * Two request paths in the OpenAI shape. A text completion passes on the reading's stream flag to
 * the network client. An image request is always read as one whole reply.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.openai.OpenAIImageGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;

import java.util.HashMap;

/**
 * Text completions and images in the OpenAI shape, with the bodies DeepSeekUtil builds for them.
 */
public class OpenAIUtil {

    public static TextGeneration generateTexts(Reading reading, CallConfiguration configuration) throws AIException {
        // The body is built before the post begins, so anything getTextJSONObject sets on the
        // configuration is already in place for the call.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration,
                DeepSeekUtil.getTextJSONObject(reading, configuration), reading.isStream());
        return OpenAINewTextGenerationImpl.getResponse(responseMap, null);
    }

    public static ImageGeneration generateImages(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration,
                DeepSeekUtil.getImageJSONObject(reading), false);
        return OpenAIImageGenerationImpl.getResponse(responseMap);
    }
}
