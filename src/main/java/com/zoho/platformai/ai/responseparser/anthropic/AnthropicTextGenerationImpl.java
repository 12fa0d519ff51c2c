/*
 * Turns Anthropic replies, either a single JSON body or streamed server-sent events, into
 * TextGeneration objects. getResponse checks the response map for errors through AnthropicUtil and
 * then parses the stored "response" text. When that JSON is flagged as a stream,
 * convertStreamDataToCompletion first folds its event array into one message or completion object.
 * processStreamChunk handles raw stream lines: it parses each data line, drops ping and
 * block-boundary events, and passes the rest to processStreamObject, which reduces each event to
 * results text or to metadata tagged as a stream chunk. All methods are static and share only the
 * logger.
 */
package com.zoho.platformai.ai.responseparser.anthropic;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnthropicTextGenerationImpl extends TextGenerationImpl {

    private static final Logger LOGGER = Logger.getLogger(AnthropicTextGenerationImpl.class.getName());
    /**
     * Runs AnthropicUtil.checkError before any parsing, then reads the "response" value through
     * String.valueOf, so a missing entry would be parsed as the text "null".
     */
    public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        AnthropicUtil.checkError(responseMap, aiVendor);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));

        AnthropicTextGenerationImpl textGeneration = new AnthropicTextGenerationImpl();
        // A streamed reply is first collapsed into the same shape as a non-stream body, so the
        // type branches below serve both; the stream flag and the "stream.chunk" object name mark
        // the result.
        if(responseObj.has("stream") && responseObj.getBoolean("stream")) {
            responseObj = convertStreamDataToCompletion(responseObj);
            textGeneration.setStream(true);
            textGeneration.setObject("stream.chunk");
        }
        List<Text> texts = new ArrayList<Text>();

        // Only the "message" and "completion" types fill in data; any other type returns a
        // TextGeneration with no data, model or usage set.
        String type = responseObj.getString("type");
        if(type.equals("message")) {
            textGeneration.setModel(responseObj.has("model") ? responseObj.getString("model") : null);
            JSONArray content = responseObj.getJSONArray("content");

            //Only the first content entry (of type text) is used
            JSONObject responseMessage = content.getJSONObject(0);
            Text anthropic_text = new AnthropicTextImpl(responseMessage.getString("text"));
            texts.add(anthropic_text);
            if(responseObj.has("usage")) {
                textGeneration.setUsage(new AnthropicUsageImpl(responseObj.getJSONObject("usage")));
            }
            textGeneration.setData(texts);
        }else if(type.equals("completion")) {
            textGeneration.setModel(responseObj.has("model") ? responseObj.getString("model") : null);
            Text anthropic_text = new AnthropicTextImpl(responseObj.getString("completion"));
            texts.add(anthropic_text);
            textGeneration.setData(texts);
        }
        return textGeneration;
    }
    
    /**
     * Expects entries shaped like processStreamChunk output. Each "data" entry holds a results
     * array whose first item's "content" is appended. Each "metadata" entry may carry usage,
     * stop_reason, id, type and model, and later values overwrite earlier ones. Token counts are
     * merged, so metadata usage {input_tokens:12} followed by {output_tokens:40} yields usage
     * {input_tokens:12, output_tokens:40}.
     */
    private static JSONObject convertStreamDataToCompletion(JSONObject data) {
    	StringBuilder response = new StringBuilder();
    	JSONObject usageRes = new JSONObject();
    	JSONArray dataArr = data.getJSONArray("data");
        // Defaults to "message" when no metadata names a type.
        String type = "message";
    	JSONObject responseObj = new JSONObject();
    	for(int i = 0; i < dataArr.length(); i++) {
    		JSONObject event = dataArr.getJSONObject(i);
    		if(event.has("data")) {
                JSONObject chunk = event.getJSONObject("data");
    			response.append(chunk.getJSONArray("results").getJSONObject(0).getString("content"));
    		}
    		if(event.has("metadata")) {
    			JSONObject metadata = event.getJSONObject("metadata");
    			if(metadata.has("usage")) {
    				JSONObject usage = metadata.getJSONObject("usage");
    				if(usage.has("input_tokens")) {
    					usageRes.put("input_tokens", usage.getInt("input_tokens"));
    				}
    				if(usage.has("output_tokens")) {
    					usageRes.put("output_tokens", usage.getInt("output_tokens"));
    				}
    			}
    			if(metadata.has("stop_reason")) {
    				responseObj.put("stop_reason", metadata.getString("stop_reason"));
    			}
    			if(metadata.has("id")) {
    				responseObj.put("id", metadata.getString("id"));
    			}
    			if(metadata.has("type")) {
    				type = metadata.getString("type");
    			}
    			if(metadata.has("model")) {
    				responseObj.put("model", metadata.getString("model"));
    			}
    		}
    	}
		// A message result gets one text content block plus the merged usage, and a completion
		// result gets the text only; any other type leaves "type" unset in the returned object.
		if(type.equalsIgnoreCase("message")) {
    		JSONArray content = new JSONArray();
    		JSONObject contentObj = new JSONObject();
    		contentObj.put("type", "text");
    		contentObj.put("text", response.toString());
    		content.put(contentObj);
    		responseObj.put("content", content);
    		responseObj.put("usage", usageRes);
    		responseObj.put("type", type);
    	} else if(type.equalsIgnoreCase("completion")) {
    		responseObj.put("completion", response.toString());
    		responseObj.put("type", type);
    	}
    	return responseObj;
    }


    /**
     * Input is an array of raw server-sent event lines. Lines starting "event: " are only logged,
     * because type is reset for every line. Lines starting "data: " that hold a JSON object are
     * parsed, and those not wrapped in braces are skipped. Returns null for a null or empty array,
     * otherwise a possibly empty array of containers.
     */
    public static JSONArray processStreamChunk(JSONArray eventsArr) {
        LOGGER.log(Level.FINE, "Events Array {0}", new String[]{String.valueOf(eventsArr)});
        if(eventsArr != null && eventsArr.length() > 0) {
        JSONArray resultArr = new JSONArray();
        for(int i=0;i<eventsArr.length();i++) {
            String data = eventsArr.optString(i);
            String type = "";
            if(data != null && data.startsWith("event: ")) {
                type = data.replace("event: ", "").trim();
                LOGGER.log(Level.FINE, "Stream Event {0}", new String[]{type});
            }
            if(data != null && data.startsWith("data: ")) {
               data = data.replaceFirst("data: ", "").trim();
                if (data.startsWith("{") && data.endsWith("}")) {
                    try {
                        JSONObject dataObj = new JSONObject(data);
                        type = dataObj.optString("type");
                        // ping, content_block_start, content_block_stop and message_stop carry
                        // nothing to forward, so no container is produced for them.
                        if(type.equalsIgnoreCase("ping") || type.equalsIgnoreCase("content_block_start")
                                || type.equalsIgnoreCase("content_block_stop") || type.equalsIgnoreCase("message_stop")) {
                            continue;
                        }
                        JSONObject resultsObj = processStreamObject(dataObj);
                        LOGGER.log(Level.FINE, "Stream Result Object {0}", new String[]{String.valueOf(resultsObj)});
                        // Chunks with text go under "data" and everything else under "metadata",
                        // both tagged with event "generate"; a non-text delta therefore becomes a
                        // metadata container holding only the object name.
                        if(resultsObj != null && resultsObj.has("results")) {
                            JSONObject containerObj = new JSONObject();
                            containerObj.put("data", resultsObj);
                            containerObj.put("event", "generate");
                            resultArr.put(containerObj);
                        } else if(resultsObj != null) {
                            JSONObject containerObj = new JSONObject();
                            containerObj.put("metadata", resultsObj);
                            containerObj.put("event", "generate");
                            resultArr.put(containerObj);
                        }
                    } catch (JSONException je) {
                        // A malformed data line is logged and skipped, so the rest of the batch is
                        // still processed.
                        LOGGER.log(Level.SEVERE, "Exception occurred", je);
                    }
                }
            }
        }
        LOGGER.log(Level.FINE, "Result Array {0}", new String[]{String.valueOf(resultArr)});
            return resultArr;
        }
       return null;
    }

    /**
     * Reduces one parsed stream event either to a results array with one entry at index 0 or to
     * metadata fields; unknown event types yield an object holding only the object name. Returns
     * null only for null input.
     */
    private static JSONObject processStreamObject(JSONObject streamObj) {
        if(streamObj != null) {
            JSONObject resultObj = new JSONObject();
            String text = null;
            String type = streamObj.optString("type");
            switch (type.toLowerCase()) {
                case "completion":
                    text = streamObj.getString("completion");
                    JSONArray completionArr = new JSONArray();
                    completionArr.put(new JSONObject().put("index",0).put("content", text));
                    resultObj.put("results", completionArr);
                    // A non-null stop_reason marks the final completion chunk: the identifying
                    // fields are copied and the results are removed, so processStreamChunk
                    // forwards it as metadata and its text is not emitted.
                    if(streamObj.has("stop_reason") && !streamObj.isNull("stop_reason")) {
                        resultObj.put("stop_reason", streamObj.getString("stop_reason"));
                        if(streamObj.has("id") && !streamObj.isNull("id")) {
                            resultObj.put("id",streamObj.getString("id"));
                        }
                        if(streamObj.has("type") && !streamObj.isNull("type")) {
                            resultObj.put("type",streamObj.getString("type"));
                        }
                        if(streamObj.has("model") && !streamObj.isNull("model")) {
                            resultObj.put("model",streamObj.getString("model"));
                        }
                        resultObj.remove("results");
                    }
                    break;
                // The opening message event supplies the id, model, type and initial usage from
                // the nested message object.
                case "message_start":
                    JSONObject message = streamObj.optJSONObject("message");
                    JSONObject usageObj = message.optJSONObject("usage");
                    resultObj.put("usage", usageObj);
                    resultObj.put("type", message.getString("type"));
                    resultObj.put("id", message.getString("id"));
                    resultObj.put("model", message.getString("model"));
                    break;
                case "content_block_delta":
                    JSONObject deltaObj = streamObj.optJSONObject("delta");
                    // Only text_delta deltas produce text; other delta types leave just the object
                    // name.
                    if(deltaObj.has("type") && deltaObj.getString("type").equalsIgnoreCase("text_delta")) {
                        text = deltaObj.optString("text");
                        JSONArray resultsArr = new JSONArray();
                        resultsArr.put(new JSONObject().put("index", 0).put("content", text));
                        resultObj.put("results", resultsArr);
                    }
                    break;
                case "message_delta":
                    // The closing delta reports usage and, when present, the stop reason.
                    JSONObject msgDeltaUsageObj = streamObj.optJSONObject("usage");
                    resultObj.put("usage", msgDeltaUsageObj);
                    JSONObject msgDeltaObj = streamObj.optJSONObject("delta");
                    if(msgDeltaObj.has("stop_reason")) {
                       resultObj.put("stop_reason", msgDeltaObj.getString("stop_reason"));
                    }
            }
            resultObj.put("object", "stream.chunk");
            return resultObj;
        }
     return null;
    }

}
