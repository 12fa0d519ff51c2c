/*
 * Reads an Azure model listing with the DeepSeek parser and tags every model with the provider
 * "azure".
 */
package com.zoho.platformai.ai.responseparser.azure;

import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.responseparser.deepseek.DeepSeekModelImpl;

import java.util.HashMap;

public class AzureModelImpl {

    public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap) {
        return DeepSeekModelImpl.getResponseAsList(responseMap, "azure");
    }
}
