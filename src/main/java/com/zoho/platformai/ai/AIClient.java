/*
 * Interface that the connector drives for one vendor: model listing, then chat, text and image
 * generation. Each generation call takes a Reading of request options, and each method can fail
 * with AIException. AIClientImpl is the shown implementation.
 */
package com.zoho.platformai.ai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;

/**
 * The calls the connector makes to one AI vendor.
 */
public interface AIClient {
    ResponseList<AIModel> getModels() throws AIException;

    TextGeneration generateChats(Reading reading) throws AIException;

    TextGeneration generateTexts(Reading reading) throws AIException;

    ImageGeneration generateImages(Reading reading) throws AIException;
}
