/*
 * Builds request bodies for a chat-completion style service and sends model-list and chat calls
 * through AINetworkClientImpl, with DeepSeekModelImpl and DeepSeekTextGenrationImpl parsing the
 * response maps under the tag "deepseek". Only getModels and generateChats are public; the other
 * helpers build bodies for text prompts, images, batched prompts, prompt-style chats, embeddings
 * and fine-tune jobs. Builders check required fields and throw IllegalStateException before any
 * network call, then add optional fields only when they are set. The text and chat builders may
 * install DeepSeekTextGenrationImpl::processStreamChunk on the shared CallConfiguration, so they
 * have to run before the request is posted.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.deepseek.DeepSeekModelImpl;
import com.zoho.platformai.ai.responseparser.deepseek.DeepSeekTextGenrationImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepSeekUtil {

    private static final Logger LOGGER = Logger.getLogger(DeepSeekUtil.class.getName());

    /**
     * Issues a GET using only the configuration; the parser receives the tag "deepseek" along with
     * the response map.
     */
    public static ResponseList<AIModel> getModels(Object aiReading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.getRequest(configuration);
        return DeepSeekModelImpl.getResponseAsList(responseMap, "deepseek");
    }

    public static TextGeneration generateChats(ChatReading chatReading, CallConfiguration configuration) throws AIException {
        // getChatJSONObject is evaluated as an argument, so any stream parser it sets on
        // configuration is in place before postRequest runs.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getChatJSONObject(chatReading, configuration), chatReading.isStream());
        return DeepSeekTextGenrationImpl.getResponse(responseMap, "deepseek");
    }

    /**
     * Builds a single-prompt body; text is checked before model, so when both are null the error
     * reports the text.
     */
    static JSONObject getTextJSONObject(Reading textReading, CallConfiguration configuration) {
        JSONObject jsonObject = new JSONObject();
        if(textReading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be null");
        }
        jsonObject.put("prompt", textReading.getText());
        if(textReading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        jsonObject.put("model", textReading.getModel());
        if(textReading.getTemperature() != null) {
            jsonObject.put("temperature", textReading.getTemperature());
        }
        if(textReading.getMax_tokens() != null) {
            jsonObject.put("max_tokens", textReading.getMax_tokens());
        }
        if(textReading.getTop_p() != null) {
            jsonObject.put("top_p", textReading.getTop_p());
        }
        // A variation count of 0 or below leaves n out of the body.
        if(textReading.getVariations() > 0) {
            jsonObject.put("n", textReading.getVariations());
        }
        if(textReading.getSeed() != null) {
            jsonObject.put("seed", textReading.getSeed());
        }
        // Stream is written, and the chunk parser set on configuration, only when a stream handler
        // supplier exists and the reading asks to stream.
        if(configuration.getStreamResponseHandlerSupplier() != null && textReading.isStream()) {
            jsonObject.put("stream", textReading.isStream());
            configuration.setStreamResponseParserFn(DeepSeekTextGenrationImpl::processStreamChunk);
        }
        // An optional caller identifier is sent as user.
        if(textReading.getUserIdentifier() != null) {
            jsonObject.put("user", textReading.getUserIdentifier());
        }
        return jsonObject;
    }

    /**
     * Builds a chat body; unlike the prompt-style builder below it sends no n and can take a
     * single text in place of role and content arrays.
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

        // Here stream is set without any stream_options, and this happens before messages are
        // added, which JSON key order does not affect.
        if(configuration.getStreamResponseHandlerSupplier() != null && chatReading.isStream()) {
            jsonObject.put("stream", chatReading.isStream());
            configuration.setStreamResponseParserFn(DeepSeekTextGenrationImpl::processStreamChunk);
        }

        JSONArray text = new JSONArray();
        if(chatReading.getContext() != null) {
            JSONObject system = new JSONObject();
            system.put("role", "system");
            system.put("content", chatReading.getContext());
            text.put(system);
        }
        // A non-null text wins: it becomes one user message and roles and content are not read at
        // all.
        if(chatReading.getText() != null ) {
            JSONObject userRole = new JSONObject();
            userRole.put("role", "user");
            userRole.put("content", chatReading.getText());
            text.put(userRole);
        } else {
            String[] roles = chatReading.getRoles();
            String[] content = chatReading.getContent();
            // Without text, roles must have at least as many entries as content, or indexing roles
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < content.length; i++) {
                JSONObject userRole = new JSONObject();
                userRole.put("role", roles[i]);
                userRole.put("content", content[i]);
                text.put(userRole);
            }
        }
        jsonObject.put("messages", text);
        return jsonObject;
    }

    /**
     * Builds an image generation body; null reading, text or model throws IllegalStateException.
     */
    static JSONObject getImageJSONObject(Reading textReading) {
        if(textReading == null || textReading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        JSONObject jsonObject = new JSONObject();
        String format = "url";
        String size = "256x256";
        // Allowed sizes per model; the first entry of each list is the fallback when a requested
        // size is not listed.
        List<String> dalle2Size = Arrays.asList("256x256", "512x512", "1024x1024");
        List<String> dalle3Size = Arrays.asList("1024x1024", "1792x1024", "1024x1792");
        if(textReading.getModel() == null) {
            throw new IllegalStateException("Model cannot be empty");
        }
        String model = textReading.getModel();
        jsonObject.put("model", model);
        if(textReading.getSize() != null) {
            size = textReading.getSize();
        }
        // For example model "dall-e-3" with size 256x256 is not in its list and becomes 1024x1024,
        // while a model matching neither string keeps whatever size was given, or 256x256 when
        // none was.
        if(model.equals("dall-e-2") && !dalle2Size.contains(size)) {
            size = dalle2Size.get(0);
        } else if (model.equals("dall-e-3") && !dalle3Size.contains(size)) {
            size = dalle3Size.get(0);
        }
        // n is sent only for "dall-e-2" and is capped at 10, so 15 variations becomes 10.
        if(textReading.getVariations() > 0 && model.equals("dall-e-2")) {
            jsonObject.put("n", Math.min(textReading.getVariations(), 10));
        }
        if(textReading.getFormat() != null) {
            jsonObject.put("response_format", textReading.getFormat());
        }
        // Quality is mapped through PlatformAIConstants.Quality and lowercased, and is sent only
        // for "dall-e-3".
        if(textReading.getQuality() != null && model.equals("dall-e-3")) {
            jsonObject.put("quality", PlatformAIConstants.Quality.getQuality(textReading.getQuality()).toLowerCase());
        }
        if(textReading.getStyle() != null&& model.equals("dall-e-3")) {
            jsonObject.put("style", textReading.getStyle());
        }
        // Prompt and the resolved size are always written, after all size fallbacks have been
        // applied.
        jsonObject.put("prompt", textReading.getText());
        jsonObject.put("size", size);

        if(textReading.getUserIdentifier() != null) {
            jsonObject.put("user", textReading.getUserIdentifier());
        }
        return jsonObject;
    }

    /**
     * Builds a batched prompt body; text must be a JSON array string, or the JSONArray constructor
     * throws the unchecked JSONException.
     */
    private static JSONObject getBatchJSONObject(Reading textReading, CallConfiguration configuration) {
        JSONObject jsonObject = new JSONObject();
        if(textReading == null || textReading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        // For example text ["a","b"] becomes a prompt array with two entries.
        jsonObject.put("prompt", new JSONArray(textReading.getText()));

        if(textReading.getModel() != null) {
            jsonObject.put("model", textReading.getModel());
        } else {
            throw new IllegalStateException("Model cannot be null");
        }
        if(textReading.getTemperature() != null) {
            jsonObject.put("temperature", textReading.getTemperature());
        }
        if(textReading.getMax_tokens() != null) {
            jsonObject.put("max_tokens", textReading.getMax_tokens());
        }
        if(textReading.getTop_p() != null) {
            jsonObject.put("top_p", textReading.getTop_p());
        }
        if(textReading.getVariations() > 0) {
            jsonObject.put("n", textReading.getVariations());
        }

        if(textReading.getUserIdentifier() != null) {
            jsonObject.put("user", textReading.getUserIdentifier());
        }
        return jsonObject;
    }

    /**
     * Builds a chat body from the system context and role/content pairs only, with no streaming
     * setup and no text shortcut.
     */
    private static JSONObject getPromptChatJSONObject(ChatReading chatReading) {
        JSONObject openAIBody = new JSONObject();
        if(chatReading.getModel() != null) {
            openAIBody.put("model", chatReading.getModel());
        } else {
            throw new IllegalStateException("Model cannot be null");
        }
        if(chatReading.getTemperature() != null) {
            openAIBody.put("temperature", chatReading.getTemperature());
        }
        if(chatReading.getMax_tokens() != null) {
            openAIBody.put("max_tokens", chatReading.getMax_tokens());
        }
        if(chatReading.getTop_p() != null) {
            openAIBody.put("top_p", chatReading.getTop_p());
        }
        if(chatReading.getVariations() > 0) {
            openAIBody.put("n", chatReading.getVariations());
        }
        // The system message, when context is set, always comes first, ahead of the role/content
        // messages.
        JSONArray messages = new JSONArray();
        if(chatReading.getContext() != null) {
            JSONObject system = new JSONObject();
            system.put("role", "system");
            system.put("content", chatReading.getContext());
            messages.put(system);
        }
        String[] roles = chatReading.getRoles();
        String[] content = chatReading.getContent();
        // roles must be at least as long as content, or roles[i] throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < content.length; i++) {
            JSONObject message = new JSONObject();
            message.put("role", roles[i]);
            message.put("content", content[i]);
            messages.put(message);
        }
        openAIBody.put("messages", messages);
        return openAIBody;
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
            // and is sent as the single input ["hello"].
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
        // Float encoding is requested on every embedding call.
        req.put("encoding_format", "float");

        // An optional caller identifier is sent as user.
        if(embedReading.getUserIdentifier() != null) {
            req.put("user", embedReading.getUserIdentifier());
        }
        return req;
    }

    /**
     * Builds a fine-tune job body from base model, training file and display name, with an
     * optional validation file.
     */
    private static JSONObject getFineTuneJSONObject(AIFineTune aiFineTune) {
        JSONObject fineTuneObj = new JSONObject();
        fineTuneObj.put("model", aiFineTune.getBaseModel());
        fineTuneObj.put("training_file", aiFineTune.getTriainingFileId());
        if(aiFineTune.getValidationFileId() != null) {
            fineTuneObj.put("validation_file", aiFineTune.getValidationFileId());
        }
        fineTuneObj.put("suffix", aiFineTune.getDisplayName());
        // Epoch count is nested as hyperparameters.n_epochs and the hyperparameters object is only
        // added when an epoch is given.
        if(aiFineTune.getEpoch() != null) {
            JSONObject parameters = new JSONObject();
            parameters.put("n_epochs", aiFineTune.getEpoch());
            fineTuneObj.put("hyperparameters", parameters);
        }
        return fineTuneObj;
    }
}
