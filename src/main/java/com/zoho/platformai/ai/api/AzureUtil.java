/*
 * Sends model-list, chat and embedding calls through AINetworkClientImpl and turns the returned
 * response maps into result objects. Each public method builds a JSON request body with a private
 * helper, hands it with the CallConfiguration to the network client, then passes the response map
 * to a parser class. The chat body builder also writes into the shared CallConfiguration,
 * installing the stream chunk parser when streaming is on, so it has to run before the request is
 * sent.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.azure.AzureModelImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and a logger, with no per-instance state.
 */
public class AzureUtil {

    private static final Logger LOGGER = Logger.getLogger(AzureUtil.class.getName());

    /**
     * Issues a GET using only the configuration and lets AzureModelImpl turn the response map into
     * a model list.
     */
    public static ResponseList<AIModel> getModels(Object aiReading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.getRequest(configuration);
        return AzureModelImpl.getResponseAsList(responseMap);
    }

    public static TextGeneration generateChats(ChatReading chatReading, CallConfiguration configuration) throws AIException {
        // The body is built as an argument, so getChatJSONObject runs, and may set the stream
        // parser on configuration, before postRequest starts; the stream flag is also passed to
        // the client on its own.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getChatJSONObject(chatReading, configuration), chatReading.isStream());
        return OpenAINewTextGenerationImpl.getResponse(responseMap, null);
    }

    public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration configuration) throws AIException {
        // Body building runs first here too, so a null text or model throws IllegalStateException
        // before any request goes out.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getEmbeddingsJSONObject(reading), reading.isStream());
        return OpenAIEmbedGenerationImpl.getResponse(responseMap);
    }

    /**
     * Builds a chat body: model is required, tuning fields are copied only when set, then an
     * optional system message is followed by one message per content entry.
     */
    private static JSONObject getChatJSONObject(ChatReading chatReading, CallConfiguration configuration) {
        JSONObject jsonObject = new JSONObject();
        if(chatReading.getModel() != null) {
            jsonObject.put("model", chatReading.getModel());
        } else {
            throw new IllegalStateException("Model cannot be null");
        }
        if(chatReading.getTemperature() != null) {
            jsonObject.put("temperature", chatReading.getTemperature());
        }
        if(chatReading.getMax_tokens() != null) {
            jsonObject.put("max_tokens", chatReading.getMax_tokens());
        }
        if(chatReading.getTop_p() != null) {
            jsonObject.put("top_p", chatReading.getTop_p());
        }
        // A variation count of 0 or below leaves n out of the body.
        if(chatReading.getVariations() > 0) {
            jsonObject.put("n", chatReading.getVariations());
        }
        if(chatReading.getSeed() != null) {
            jsonObject.put("seed", chatReading.getSeed());
        }

        // Streaming is turned on only when a stream handler supplier is configured and the reading
        // asks to stream; otherwise no stream key is written and no parser is installed.
        if(configuration.getStreamResponseHandlerSupplier() != null && chatReading.isStream()) {
            jsonObject.put("stream", chatReading.isStream());
            configuration.setStreamResponseParserFn(OpenAINewTextGenerationImpl::processStreamChunk);
        }

        JSONArray text = new JSONArray();
        if(chatReading.getContext() != null) {
            JSONObject system = new JSONObject();
            system.put("role", "system");
            system.put("content", chatReading.getContext());
            text.put(system);
        }

        String[] roles = chatReading.getRoles();
        String[] content = chatReading.getContent();

        // The loop runs over content's length, so roles must have at least as many entries; for
        // example roles {user, assistant} with content {hi, hello, ok} throws
        // ArrayIndexOutOfBoundsException at index 2.
        for(int i = 0; i < content.length; i++) {
            JSONObject userRole = new JSONObject();
            userRole.put("role", roles[i]);
            userRole.put("content", content[i]);
            text.put(userRole);
        }
        jsonObject.put("messages", text);

        // Under the same condition the body also asks for usage figures in the stream through
        // stream_options.include_usage.
        if(configuration.getStreamResponseHandlerSupplier() != null && chatReading.isStream()) {
            jsonObject.put("stream", chatReading.isStream());
            JSONObject streamingOptions = new JSONObject();
            streamingOptions.put("include_usage", true);
            jsonObject.put("stream_options", streamingOptions);
            configuration.setStreamResponseParserFn(OpenAINewTextGenerationImpl::processStreamChunk);
        }
        return jsonObject;
    }

    /**
     * Builds an embedding body; a null text or model throws IllegalStateException.
     */
    private static JSONObject getEmbeddingsJSONObject(Reading embedReading) {
        JSONObject req = new JSONObject();
        JSONArray inputArr = null;
        if(embedReading.getText() == null) {
            throw new IllegalStateException("Text cannot be null");
        }
        // Text may be a JSON array of inputs; otherwise it is sent as a single input
        try {
            // For example the text ["a","b"] parses into two inputs, while plain text hello fails
            // to parse and is sent as ["hello"].
            inputArr = new JSONArray(embedReading.getText());
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(embedReading.getText());
        }
        req.put("input", inputArr);

        if(embedReading.getModel() != null) {
            req.put("model", embedReading.getModel());
        } else {
            throw new IllegalStateException("Model cannot be null");
        }
        if(embedReading.getDimensions() != null) {
            req.put("dimensions", embedReading.getDimensions());
        }
        // Float encoding is requested on every call.
        req.put("encoding_format", "float");
        return req;
    }
}
