/*
 * Routes each AIClient call for one vendor. Every operation first builds a CallConfiguration from
 * the vendor's operation path, base URL, auth headers, timeout and extra params, then hands it to
 * a request builder. For anthropic, models, chats and texts go through AnthropicUtil. For other
 * vendors, models and chats go through AzureUtil and texts through OpenAIUtil. Images go through
 * OpenAIUtil for every vendor. The stream-handler supplier is copied into each call's
 * configuration, so a call can stream only when a supplier was given.
 */
package com.zoho.platformai.ai;

import com.zoho.platformai.ai.api.AnthropicUtil;
import com.zoho.platformai.ai.api.AzureUtil;
import com.zoho.platformai.ai.api.OpenAIUtil;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;

import java.util.HashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Sends each call to the vendor's API: anthropic through its Messages API, the others in the OpenAI
 * request shape that their endpoints take.
 */
public class AIClientImpl implements AIClient {

    private final String aiVendor;
    private final Configuration conf;
    private final Authorization auth;
    /**
     * May be null. When it is, AnthropicUtil never asks the server to stream.
     */
    private final Supplier<Consumer<JSONObject>> streamResponseHandlerSupplier;

    public AIClientImpl(String aiVendor, Configuration conf, Authorization auth,
            Supplier<Consumer<JSONObject>> streamResponseHandlerSupplier) {
        this.aiVendor = aiVendor;
        this.conf = conf;
        this.auth = auth;
        this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
    }

    private boolean isAnthropic() {
        return "anthropic".equals(aiVendor);
    }

    /**
     * The call's URL is the base URL and the operation's path; an operation without a path is not
     * supported by the vendor.
     */
    private CallConfiguration getCallConfiguration(String operation) throws AIException {
        // For example, the operation chat looks up chat_api in the vendor's properties. A vendor
        // file without that key throws here, before any network call.
        String api = conf.getApi(operation);
        if (api == null) {
            throw new AIException(operation + " is not supported by " + aiVendor);
        }
        // Base URL and path are joined by plain concatenation, so one of them must carry the
        // separating slash. A null authorization gives an empty header map instead of failing.
        CallConfiguration configuration = new CallConfiguration(conf.getBaseURL() + api,
                auth == null ? new HashMap<>() : auth.getHeaders());
        configuration.setReadTimeout(conf.getReadTimeout());
        configuration.setExtraParams(conf.getExtraParams());
        configuration.setStreamResponseHandlerSupplier(streamResponseHandlerSupplier);
        return configuration;
    }

    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        CallConfiguration configuration = getCallConfiguration("models");
        return isAnthropic() ? AnthropicUtil.getModels(configuration) : AzureUtil.getModels(null, configuration);
    }

    @Override
    public TextGeneration generateChats(Reading reading) throws AIException {
        CallConfiguration configuration = getCallConfiguration("chat");
        // The cast throws ClassCastException for a Reading that does not implement ChatReading.
        return isAnthropic() ? AnthropicUtil.generateChats((ChatReading) reading, configuration)
                : AzureUtil.generateChats((ChatReading) reading, configuration);
    }

    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        CallConfiguration configuration = getCallConfiguration("completion");
        return isAnthropic() ? AnthropicUtil.generateTexts(reading, configuration)
                : OpenAIUtil.generateTexts(reading, configuration);
    }

    @Override
    public ImageGeneration generateImages(Reading reading) throws AIException {
        // Whether a vendor can make images depends only on its image_api key. The request body is
        // OpenAI-shaped for every vendor.
        return OpenAIUtil.generateImages(reading, getCallConfiguration("image"));
    }
}
