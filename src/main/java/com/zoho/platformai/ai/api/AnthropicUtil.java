/*
 * Turns a Reading into an Anthropic Messages request body, posts it through AINetworkClientImpl,
 * and passes the returned status/body map to AnthropicTextGenerationImpl. Chats and plain texts
 * share one generate path; they differ only in the role and content arrays they pass in. Model
 * listing is a GET whose reply DeepSeekModelImpl parses with provider "anthropic". Building the
 * body also changes the call configuration: a streaming request installs the Anthropic chunk
 * parser, which the network client needs in order to read the reply as a stream.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.anthropic.AnthropicTextGenerationImpl;
import com.zoho.platformai.ai.responseparser.deepseek.DeepSeekModelImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds request bodies for the Anthropic Messages API and reads the replies with the Anthropic parser.
 */
public class AnthropicUtil {

    public static ResponseList<AIModel> getModels(CallConfiguration configuration) throws AIException {
        return DeepSeekModelImpl.getResponseAsList(AINetworkClientImpl.getRequest(configuration), "anthropic");
    }

    public static TextGeneration generateChats(ChatReading chatReading, CallConfiguration configuration) throws AIException {
        return generate(chatReading, chatReading.getRoles(), chatReading.getContent(), configuration);
    }

    /**
     * The text goes as one user turn.
     */
    public static TextGeneration generateTexts(Reading reading, CallConfiguration configuration) throws AIException {
        return generate(reading, new String[] { "user" }, new String[] { reading.getText() }, configuration);
    }

    private static TextGeneration generate(Reading reading, String[] roles, String[] content,
            CallConfiguration configuration) throws AIException {
        // The body is built before the post starts because building it sets the stream parser that
        // the post then reads.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration,
                getMessagesJSONObject(reading, roles, content, configuration), reading.isStream());
        return AnthropicTextGenerationImpl.getResponse(responseMap, "anthropic");
    }

    /**
     * Model is required and max_tokens too (the API's own rule: 1024 unless the reading sets one).
     * The system prompt is the context, or a system turn, which the messages then leave out.
     */
    private static JSONObject getMessagesJSONObject(Reading reading, String[] roles, String[] content,
            CallConfiguration configuration) {
        JSONObject jsonObject = new JSONObject();
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        jsonObject.put("model", reading.getModel());
        jsonObject.put("max_tokens", reading.getMax_tokens() != null ? reading.getMax_tokens() : 1024);
        String system = reading.getContext();
        JSONArray messages = new JSONArray();
        // The loop runs over content and indexes roles by the same position, so roles must have at
        // least as many entries as content.
        for (int i = 0; i < content.length; i++) {
            // A system turn replaces the context, and when there are several system turns the last
            // one wins. Example: context "A" with turns (system "B", user "hi") sends system "B"
            // and a single user message "hi".
            if ("system".equals(roles[i])) {
                system = content[i];
            } else {
                messages.put(new JSONObject().put("role", roles[i]).put("content", content[i]));
            }
        }
        // When there is neither a context nor a system turn, system is null. JSONObject.put with a
        // null value removes the key, so the body leaves it out. Temperature and top_p behave the
        // same way below.
        jsonObject.put("system", system);
        jsonObject.put("messages", messages);
        jsonObject.put("temperature", reading.getTemperature());
        jsonObject.put("top_p", reading.getTop_p());
        // Streaming needs both the reading's flag and a handler supplier. Without either, the body
        // has no stream key and the reply is read whole.
        if (configuration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            jsonObject.put("stream", true);
            configuration.setStreamResponseParserFn(AnthropicTextGenerationImpl::processStreamChunk);
        }
        return jsonObject;
    }
}
