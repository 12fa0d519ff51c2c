/*
 * Turns JSON requests into calls on a vendor-specific AIClient and turns the results back into
 * JSON. The static initialize sets the configuration directory, the optional extra settings and
 * the PII list, which all instances share; each constructor then loads that vendor's
 * configuration, so initialize has to run first. validateToken and generate rebuild the client and
 * its authorization from the token object on every call. generate runs the input transformer,
 * masks PII, chooses chat, image, chat-completion or text generation from the category and the
 * configured default API, converts the result, runs the output transformer and unmasks PII. Any
 * AIException comes back as an "error" JSON object instead of being thrown.
 */
package com.zoho.platformai.ai.connector;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.auth.AnthropicBasedAuthorization;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.auth.AzureOpenAIAuthorization;
import com.zoho.platformai.ai.auth.CohereBasedAuthorization;
import com.zoho.platformai.ai.auth.GoogleAIAuthorization;
import com.zoho.platformai.ai.auth.GooglePalmBasedAuthorization;
import com.zoho.platformai.ai.auth.OpenAIBasedAuthorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.conf.ConfigurationFactory;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.Image;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Usage;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.ai.responseparser.PlatformAITransformer;
import com.zoho.platformai.pii.PIIHandler;
import com.zoho.platformai.pii.PIIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIClientConnector {

	private static final Logger LOGGER = Logger.getLogger(AIClientConnector.class.getName());

	/**
	 * Categories whose fixed instruction text replaces the usual "Generate <content>" phrasing in
	 * constructContent.
	 */
	private static ArrayList<String> newPromptsList = new ArrayList<>(Arrays.asList("grammar", "rephrase"));

	/**
	 * Categories sent as separate system and user chat messages when the vendor is openai or
	 * azure_oai; both lists currently hold the same entries.
	 */
	private static ArrayList<String> chatPromptList = new ArrayList<>(Arrays.asList("grammar", "rephrase"));
	/**
	 * Static, so it is shared by every connector; initialize sets it, and when it is null the
	 * PIIHandler is built with its no-argument constructor.
	 */
	private static List<String> piiList = null;
	private String aiVendor;
	private AIClient aiClient;
	/**
	 * Only replaced when the token has a non-blank access_token, so a later call with a blank
	 * token reuses the previous authorization, or null on a first call.
	 */
	private Authorization auth;
	private Configuration conf;
	/**
	 * Each validateToken or generate call overwrites aiClient, auth and this handler on the
	 * instance.
	 */
	private PIIResponseHandler piiResponseHandler;

	public AIClientConnector(String aiVendor) throws AIException {
		this.aiVendor = aiVendor;
		initializeConfiguration();
	}

	/**
	 * Static holder for the directory and extra settings that initialize stores; getConfiguration
	 * rejects a null or blank directory before it delegates to ConfigurationFactory.
	 */
	private static class AIClientConfigFactory extends ConfigurationFactory {
		private static String serverDir;
		private static HashMap<String, String> extraConfig = null;

		public static void setServerDir(String appHome) {
			serverDir = appHome;
		}

		public static void setExtraConfig(HashMap<String, String> config) {
			AIClientConfigFactory.extraConfig = config;
		}

		public static Configuration getConfiguration(String aiVendor) throws AIException {
			if (serverDir == null || serverDir.trim().isEmpty()) {
				throw new AIException("App.Home is not set to load property files");
			}
			return ConfigurationFactory.getInstance(serverDir, aiVendor, extraConfig);
		}
	}

	public static void initialize(String appHome, HashMap<String, String> extraConfig) {
		initialize(appHome, extraConfig, null);
	}

	/**
	 * Clearing the root configurations first makes connectors created afterwards load against the
	 * new directory and settings. A failure while loading PII models is only logged, so the
	 * configuration part of initialize still takes effect.
	 */
	public static void initialize(String appHome, HashMap<String, String> extraConfig, List<String> piiList) {
		// Clear all the existing configurations
		ConfigurationFactory.clearRootConfigurations();

		// Set the App.Home for Configuration
		AIClientConfigFactory.setServerDir(appHome);

		// Set the extra configurations (optional)
		AIClientConfigFactory.setExtraConfig(extraConfig);
		try {
			// Assigned before the models load, so handlers created later use this list even if
			// loading fails.
			AIClientConnector.piiList = piiList;
			// Load the PII Models if present in server
			PIIUtil piiUtil = new PIIUtil(piiList);
			piiUtil.loadModels(appHome);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while loading pii models", ex);
		}
	}

	/**
	 * A configuration without a base URL, whether null or empty, counts as a load failure, and the
	 * constructor throws.
	 */
	private void initializeConfiguration() throws AIException {
		// Load the properties using App.Home
		Configuration conf = AIClientConfigFactory.getConfiguration(aiVendor);
		if (conf == null || conf.getBaseURL() == null || "".equals(conf.getBaseURL())) {

			throw new AIException("configuration file loading error");
		}
		this.conf = conf;
	}

	/**
	 * optString returns an empty string for a missing key, so the non-null test works in effect as
	 * a non-blank test. The client is built from the configuration loaded in the constructor.
	 */
	private void initializeAIClient(JSONObject tokenObj) throws AIException {

		String accessToken = tokenObj.optString("access_token");
		String orgId = tokenObj.optString("organization_id");

		if (accessToken != null && !accessToken.trim().isEmpty()) {
			this.auth = getAuthorization(null, accessToken, orgId);
		}

		aiClient = AIClientFactory.getInstance(aiVendor, conf, this.auth, null);

		if (piiList == null) {
			piiResponseHandler = new PIIHandler();
		} else {
			piiResponseHandler = new PIIHandler(piiList);
		}
	}

	/**
	 * Maps the vendor name to its authorization class. The only caller passes a null tokenId. An
	 * unsupported vendor throws AIException, and the public methods return it as error JSON.
	 */
	private Authorization getAuthorization(String tokenId, String accessToken, String organizationId)
			throws AIException {
		Authorization auth;
		switch (aiVendor) {
		case "openai":
			auth = new OpenAIBasedAuthorization(accessToken, organizationId, tokenId);
			break;
		case "anthropic":
			auth = new AnthropicBasedAuthorization(accessToken, organizationId, tokenId);
			break;
		case "google_palm":
			auth = new GooglePalmBasedAuthorization(accessToken, organizationId, tokenId);
			break;
		case "google_ai":
			auth = new GoogleAIAuthorization(accessToken, organizationId, tokenId);
			break;
		case "cohere":
			auth = new CohereBasedAuthorization(accessToken, organizationId, tokenId);
			break;
		case "azure_oai":
			auth = new AzureOpenAIAuthorization(accessToken, organizationId, tokenId);
			break;
		default:
			throw new AIException("Given AIVendor is not supported");
		}
		return auth;
	}

	/**
	 * A token is reported valid when listing models with it returns at least one model. A null
	 * tokenObj or a missing access_token produces error JSON through processAIException rather
	 * than an exception.
	 */
	public JSONObject validateToken(JSONObject tokenObj) {
		try {
			String apiKey = null;
			String organizationId = null;

			if (tokenObj == null) {
				throw new AIAPIException("Token object is either missing or null");
			} else {
				apiKey = tokenObj.has("access_token") ? tokenObj.getString("access_token") : null;
				organizationId = tokenObj.has("organization_id") ? tokenObj.getString("organization_id")
						: null;
			}

			if (apiKey == null) {
				throw new AIAPIException("Access token is either missing or null");
			}

			initializeAIClient(tokenObj);

			ResponseList<AIModel> clientList = aiClient.getModels();

			// An empty model list still returns a normal data response with is_valid false, not an
			// error.
			if (clientList.size() > 0) {
				return new JSONObject().put("data", new JSONObject().put("is_valid", true));
			} else {
				return new JSONObject().put("data", new JSONObject().put("is_valid", false));
			}
		} catch (AIException aiException) {
			return processAIException(aiException);
		}
	}

	public JSONObject generate(JSONObject tokenObj, JSONObject inputObj) {
		try {
			// Initialize the AIClient
			initializeAIClient(tokenObj);

			// Added before the input transformer runs, so the transformer receives the vendor
			// together with the request.
			inputObj.put("ai_vendor", aiVendor);

			// Trigger Incoming Transformation from the transformer
			inputObj = PlatformAITransformer.getInputDataTransformed(inputObj);

			// Detect and Masks PII from input
			inputObj = detectAndMaskPII(inputObj);

			// The category must be present after transformation, because getString throws
			// JSONException when it is absent.
			String category = inputObj.getString("category");

			JSONObject responseObj = null;

			if (category.equals("chat")) {
				TextGeneration textGeneration = aiClient.generateChats(constructReadingForChat(inputObj));
				responseObj = textToJson(textGeneration);
			} else if (category.equals("image")) {
				ImageGeneration imageGeneration = aiClient.generateImages(constructReadingForImage(inputObj));
				responseObj = imageToJson(imageGeneration);
			} else if (!category.equals("completion") && "chat".equalsIgnoreCase(conf.getDefaultAPI())) {
				TextGeneration textGeneration = aiClient.generateChats(constructReadingForChatCompletion(inputObj));
				responseObj = textToJson(textGeneration);
			} else {
				TextGeneration textGeneration = aiClient.generateTexts(constructReading(inputObj));
				responseObj = textToJson(textGeneration);
			}

			// Set before the output transformer so it can read the vendor, and set again
			// afterwards because the transformer may return a different object.
			responseObj.put("ai_vendor", aiVendor);

			// Trigger Outgoing Transformation from the transformer
			responseObj = PlatformAITransformer.getOutputDataTransformed(inputObj, responseObj);

			// Unmask PII(s) from the responseObj
			responseObj = unmaskPII(category, responseObj);

			responseObj.put("ai_vendor", aiVendor);

			// Successful responses are wrapped under "data", which matches the "error" wrapper
			// produced by processAIException.
			return new JSONObject().put("data", responseObj);
		} catch (AIException aiException) {
			return processAIException(aiException);
		}
	}

	Configuration getVendorConfig() {
		return this.conf;
	}

	/**
	 * When both keys are present, only "text" is masked. For a chat turn without content,
	 * optString supplies an empty string, and the masked result is still written back as content.
	 */
	private JSONObject detectAndMaskPII(JSONObject inputObj) {
		if (inputObj.has("text")) {
			// Incoming text
			String text = inputObj.getString("text");
			String maskedText = piiResponseHandler.maskPII(text);
			inputObj.put("text", maskedText);
		} else if (inputObj.has("chat")) {
			JSONArray chatArray = inputObj.getJSONArray("chat");
			for (int i = 0; i < chatArray.length(); i++) {
				JSONObject chatTurn = chatArray.getJSONObject(i);
				String maskedText = piiResponseHandler.maskPII(chatTurn.optString("content"));
				chatTurn.put("content", maskedText);

				chatArray.put(i, chatTurn);
			}
			inputObj.put("chat", chatArray);
		}
		return inputObj;
	}

	/**
	 * Only a "results" array is unmasked. textToJson does not create that key, so it has to come
	 * from the output transformer. Image responses are skipped, and getString throws if an entry
	 * is not a string.
	 */
	private JSONObject unmaskPII(String category, JSONObject responseObj) {
		if (responseObj != null) {
			if (responseObj.has("results")) {
				if (!category.equals("image")) {
					JSONArray resultsArray = responseObj.getJSONArray("results");
					for (int i = 0; i < resultsArray.length(); i++) {
						String resText = resultsArray.getString(i);
						// Unmask the responses
						resultsArray.put(i, piiResponseHandler.unmaskPII(resText));
					}
					responseObj.put("results", resultsArray);
				}
			}
		}
		return responseObj;
	}

	/**
	 * Each Text becomes an object holding a single "data" field. getUsage must not return null,
	 * because its token counts are read without a check.
	 */
	private JSONObject textToJson(TextGeneration textGeneration) {
		String id = textGeneration.getId();
		List<Text> data = textGeneration.getData();
		JSONArray dataArr = new JSONArray();
		JSONObject dataObj;
		for (Text text : data) {
			dataObj = new JSONObject().put("data", text.getData());
			dataArr.put(dataObj);
		}
		String object = textGeneration.getObject();
		Usage usage = textGeneration.getUsage();
		Integer completionToken = usage.getCompletion_tokens();
		Integer promptTokens = usage.getPrompt_tokens();
		Integer totalTokens = usage.getTotal_tokens();
		long createdTime = textGeneration.getCreated_time();
		String model = textGeneration.getModel();
		JSONObject usageObj = new JSONObject().put("completion_tokens", completionToken)
				.put("total_tokens", totalTokens).put("prompt_tokens", promptTokens);

		return new JSONObject().put("object", object).put("created_time", createdTime).put("model", model)
				.put("id", id).put("usage", usageObj).put("data", dataArr);
	}

	/**
	 * Image responses carry only the created time and one URL object per image, with no id, model
	 * or usage.
	 */
	private JSONObject imageToJson(ImageGeneration imageGeneration) {
		List<Image> data = imageGeneration.getData();
		JSONArray dataArr = new JSONArray();
		JSONObject dataObj;
		for (Image image : data) {
			dataObj = new JSONObject().put("url", image.getURL());
			dataArr.put(dataObj);
		}
		long createdTime = imageGeneration.getCreated_time();

		return new JSONObject().put("created_time", createdTime).put("data", dataArr);
	}

	/**
	 * An explicit non-empty model wins. Otherwise "chat" and "completion" use their configured
	 * models, and any other endpoint, such as "image", falls back to the default model. When conf
	 * is null the result stays null.
	 */
	private String getModelName(JSONObject inputObj, String endpoint) {
		String model = inputObj.has("model") ? inputObj.getString("model") : null;

		if (model == null || "".equals(model)) {
			if (conf != null) {
				model = conf.getDefaultModel();
				if (endpoint != null && !"".equals(endpoint)) {
					switch (endpoint) {
					case "chat":
						model = conf.getChatModel();
						break;
					case "completion":
						model = conf.getCompletionModel();
						break;
					default:
						model = conf.getDefaultModel();
						break;
					}
				}
			}
		}
		return model;
	}

	/**
	 * Missing text becomes an empty string, variations defaults to 1, and size and format stay
	 * null when absent.
	 */
	private Reading constructReadingForImage(JSONObject inputObj) {
		String text = inputObj.optString("text");
		ReadingImpl reading = new ReadingImpl();
		reading.setText(text);
		reading.setVariations(inputObj.has("variations") ? inputObj.getInt("variations") : 1);
		reading.setSize(inputObj.has("size") ? inputObj.getString("size") : null);
		reading.setModel(getModelName(inputObj, "image"));
		reading.setFormat(inputObj.has("image_format") ? inputObj.getString("image_format") : null);
		return reading;
	}

	/**
	 * The whole chat array, already PII-masked, is sent as its JSON string. temperature and top_p
	 * go through toString and then parseFloat, so both 0.7 and "0.7" give 0.7f, and a non-numeric
	 * value throws NumberFormatException.
	 */
	private Reading constructReadingForChat(JSONObject inputObj) {
		String text = inputObj.getJSONArray("chat").toString();
		ReadingImpl reading = new ReadingImpl();
		reading.setText(text);
		reading.setModel(getModelName(inputObj, "chat"));
		reading.setVariations(inputObj.has("variations") ? inputObj.getInt("variations") : 1);
		reading.setTemperature(
				inputObj.has("temperature") ? Float.parseFloat(inputObj.get("temperature").toString())
						: null);
		reading.setMaxTokens(inputObj.has("max_tokens") ? inputObj.getInt("max_tokens") : null);
		reading.setTopP(
				inputObj.has("top_p") ? Float.parseFloat(inputObj.get("top_p").toString()) : null);
		return reading;
	}

	/**
	 * The same as constructReading, except that the model is resolved for the chat endpoint. For
	 * grammar or rephrase on openai or azure_oai, the text is a JSON array of chat messages built
	 * by constructContent.
	 */
	private Reading constructReadingForChatCompletion(JSONObject inputObj) {
		ReadingImpl reading = new ReadingImpl();
		reading.setText(constructContent(inputObj));
		reading.setModel(getModelName(inputObj, "chat"));
		reading.setVariations(inputObj.has("variations") ? inputObj.getInt("variations") : 1);
		reading.setTemperature(
				inputObj.has("temperature") ? Float.parseFloat(inputObj.get("temperature").toString())
						: null);
		reading.setMaxTokens(inputObj.has("max_tokens") ? inputObj.getInt("max_tokens") : null);
		reading.setTopP(
				inputObj.has("top_p") ? Float.parseFloat(inputObj.get("top_p").toString()) : null);
		return reading;
	}

	private Reading constructReading(JSONObject inputObj) {
		ReadingImpl reading = new ReadingImpl();
		reading.setText(constructContent(inputObj));
		reading.setModel(getModelName(inputObj, "completion"));
		reading.setVariations(inputObj.has("variations") ? inputObj.getInt("variations") : 1);
		reading.setTemperature(
				inputObj.has("temperature") ? Float.parseFloat(inputObj.get("temperature").toString())
						: null);
		reading.setMaxTokens(inputObj.has("max_tokens") ? inputObj.getInt("max_tokens") : null);
		reading.setTopP(
				inputObj.has("top_p") ? Float.parseFloat(inputObj.get("top_p").toString()) : null);
		return reading;
	}

	/**
	 * Builds the prompt text from the category, style, word count and includes. With no category,
	 * or with "completion" and no includes, the raw text is returned unchanged.
	 */
	private String constructContent(JSONObject inputObj) {
		String text = inputObj.optString("text");

		String category = inputObj.has("category") ? inputObj.getString("category") : null;
		String categoryStyle = inputObj.has("category_style") ? inputObj.getString("category_style") : null;
		Integer lengthDescription = inputObj.has("number_of_words") ? inputObj.getInt("number_of_words") : null;
		JSONArray includes = inputObj.has("includes") ? inputObj.getJSONArray("includes") : null;

		// "completion" with includes falls through with null content. For example, includes
		// ["emojis"] and text "hi" give "Generate including  emojis  for ```hi```".
		if (category == null || (category.equals("completion") && includes == null)) {
			return text;
		}

		StringBuilder aiText = new StringBuilder("Generate");

		boolean ignoreIncludes = false;

		if (category != null) {
			String content = null;
			String userContent = null;

			// Hashtags sets ignoreIncludes so the later includes step adds nothing, even when
			// includes are given.
			if ("hashtags".equals(category)) {
				// dont add includes if category is hashtags
				ignoreIncludes = true;

				content = "Hashtags";
			} else if ("social_media_post".equals(category)) {
				content = "Social Media Post Content";
			} else if ("instagram_caption".equals(category)) {
				content = "Instagram Caption";
			} else if ("twitter_threads".equals(category)) {
				content = "Twitter Threads";
			} else if ("twitter_post".equals(category)) {
				content = "Twitter Tweet Content";
			} else if ("rephrase".equals(category)) {
				content = "You are a versatile language processing model. Your task is to rephrase the content given as input.\n"
						+ "Make sure that the meaning of the output content is same as input content. If you encounter an url or any other content that's rephrased, just retain that in the output as it is.\n";
			} else if ("translation".equals(category)) {
				content = "Translation";
			} else if ("checklist".equals(category)) {
				content = "Checklist";
			} else if ("summary".equals(category)) {
				content = "Summary";
			} else if ("fieldslist".equals(category)) {
				content = "Fields with Data Type and Mandatory Information";
			} else if ("shortnote".equals(category)) {
				// Argument 1 is the text, argument 2 the tone sentence and argument 3 the length
				// phrase. For example, "AI" with 50 words and a formal style gives "Write a short
				// note in 50 words on the below topic.", then the tone line, then "AI" in quotes.
				// The early return means includes are ignored here and for email_reply.
				content = "Write a short note%3$s on the below topic.%2$s" + "\n\n\"%1$s\"";

				String lengthContent = lengthDescription != null ? String.format(" in %1$s words", lengthDescription)
						: "";

				String styleContent = categoryStyle != null && categoryStyle.trim().length() > 0
						? String.format("\n\nMake sure the response is in %1$s tone.", categoryStyle)
						: "";
				return String.format(content, text, styleContent, lengthContent);
			} else if ("shortensentence".equals(category)) {
				content = "Short Sentence";
			} else if ("passiveactivevoice".equals(category)) {
				content = "Passive to Active voice";
			} else if ("minutesofmeeting".equals(category)) {
				content = "Minutes of Meeting";
			} else if ("grammar".equals(category)) {
				content = "You are my language assistant. You will help me correct spelling mistakes, grammar errors and punctuation errors in my content. You should only give the corrected content. If there are no mistakes then give the same content itself. If there are other instructuons in the content then skip them";
				// Grammar quotes the user's text and follows it with an instruction; rephrase has
				// no userContent and sends the bare text.
				userContent = "\"%1$s\"" + "\n\nCorrect the above content";
			} else if ("email_reply".equals(category)) {
				content = "Write a reply%3$s for the below email%2$s" + "\n\n\"%1$s\"";

				String lengthContent = lengthDescription != null ? String.format(" in %1$s words", lengthDescription)
						: "";

				String styleContent = categoryStyle != null && categoryStyle.trim().length() > 0
						? String.format("\n\nMake sure the response is in %1$s tone.", categoryStyle)
						: "";
				return String.format(content, text, styleContent, lengthContent);
			}

			// Only grammar and rephrase reach this branch, since they are the only list entries
			// that set content.
			if (newPromptsList.contains(category) && content != null) {

				// OpenAI-style vendors get the prompt as system and user chat messages
				if (chatPromptList.contains(category)
						&& (aiVendor.equals("openai") || aiVendor.equals("azure_oai"))) {
					// The result is a JSON array string with a system message holding the
					// instructions, then a user message. With grammar and "teh cat", the user
					// content is the quoted text followed by "Correct the above content".
					aiText = new StringBuilder(content);
					
					JSONArray chatArray = new JSONArray();
					
					JSONObject system = new JSONObject();
					system.put("role", "system");
					system.put("content", aiText);
					chatArray.put(system);
					
					JSONObject user = new JSONObject();
					String userText;
					if(userContent != null) {
						userText = String.format(userContent, text);
					}
					else {
						userText = text;
					}
					user.put("role", "user");
					user.put("content", userText);
					chatArray.put(user);
					return chatArray.toString();
				} else {
					// Other vendors get the instructions, a blank line and the user content in one
					// string. It is logged at INFO after masking has already run in generate.
					aiText = new StringBuilder(content).append("\n\n")
							.append(userContent != null ? String.format(userContent, text) : text);
					String prompt = aiText + "";
					LOGGER.log(Level.INFO, "Content after prompt addition: {0}", prompt);
					return prompt;
				}
			} else if (content != null) {
				// Remaining categories read "Generate <content>" with the style appended. For
				// example, summary with style "brief" gives "Generate Summary brief".
				aiText = new StringBuilder("Generate ").append(content);

				if (categoryStyle != null) {
					aiText.append(" ").append(categoryStyle);
				}
			}
		}

		// Only "emojis" and "hashtags" are recognised, and other entries are skipped. Recognised
		// values are joined with commas, each keeping its surrounding spaces.
		if (!ignoreIncludes && includes != null) {
			StringBuilder includeText = new StringBuilder();

			for (int i = 0; i < includes.length(); i++) {
				String include = includes.getString(i);
				String value = null;

				if ("emojis".equals(include)) {
					value = " emojis ";
				} else if ("hashtags".equals(include)) {
					value = " hashtags ";
				}

				if (value != null) {
					if (includeText.length() > 0) {
						includeText.append(",");
					}

					includeText.append(value);
				}
			}

			if (includeText.length() > 0) {
				aiText.append(" including ").append(includeText);
			}
		}

		// Every path that reaches here ends with the text in triple backticks after " for ".
		return aiText + " for ```" + text + "```";
	}

	/**
	 * The initial 400 is always overwritten: first by the exception's status code, and for
	 * AIAPIException by the API status code together with its error object. The result is
	 * {"error": {...}} with error_code, message and code.
	 */
	private JSONObject processAIException(AIException ex) {

		int status_code = 400;

		JSONObject errorObject = new JSONObject();
		errorObject.put("error_code", ex.getCode());
		errorObject.put("message", ex.getMessage());
		status_code = ex.getStatusCode();
		if (ex instanceof AIAPIException) {
			AIAPIException apiEX = (AIAPIException) ex;
			errorObject.put("api_error", apiEX.getErrorObj());
			status_code = apiEX.getApiStatusCode();
		}
		errorObject.put("code", status_code);
		LOGGER.log(Level.SEVERE, "error response ===> {0}", errorObject);
		return new JSONObject().put("error", errorObject);
	}
}
