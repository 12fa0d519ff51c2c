/*
 * While a stream runs, processStreamChunk turns each batch of raw "data:" lines into generate
 * events. Afterwards a body flagged stream, holding those events under data, goes to getResponse,
 * which folds them back into one choices array through convertStreamDataToCompletion. A plain body
 * goes straight to getResponse. Either way the result has one text per choice, plus usage when
 * present.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.TextImpl;
import com.zoho.platformai.ai.model.UsageImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads OpenAI chat and completion replies, plain or streamed, into a TextGeneration, and turns raw
 * stream lines into generate events.
 */
public class OpenAINewTextGenerationImpl extends TextGenerationImpl {

    private static final Logger LOGGER = Logger.getLogger(OpenAINewTextGenerationImpl.class.getName());

    public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) {
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        OpenAINewTextGenerationImpl textGeneration = new OpenAINewTextGenerationImpl();
        textGeneration.setObject(responseObj.optString("object", null));
        // A streamed reply is recognised only by a true stream flag. Its object then becomes
        // "stream.chunk" whatever the body said.
        if (responseObj.optBoolean("stream")) {
            responseObj = convertStreamDataToCompletion(responseObj);
            textGeneration.setStream(true);
            textGeneration.setObject("stream.chunk");
        }
        // These are read after the conversion, so a streamed reply takes the values from its last
        // chunk that had them.
        textGeneration.setId(responseObj.optString("id", null));
        textGeneration.setModel(responseObj.optString("model", null));
        textGeneration.setCreated_time(responseObj.optLong("created"));

        // A chat choice holds message.content, a completion choice holds text.
        List<Text> texts = new ArrayList<>();
        // A body without choices throws JSONException. A rebuilt stream always has choices, though
        // possibly none, which gives no texts.
        JSONArray choices = responseObj.getJSONArray("choices");
        for (int i = 0; i < choices.length(); i++) {
            JSONObject choice = choices.getJSONObject(i);
            JSONObject message = choice.optJSONObject("message");
            // A choice with neither content nor text yields an empty text through optString's
            // default, so the number of texts always equals the number of choices.
            texts.add(new TextImpl(message != null ? message.optString("content") : choice.optString("text")));
        }
        textGeneration.setData(texts);

        JSONObject usage = responseObj.optJSONObject("usage");
        if (usage != null) {
            // Missing counts inside usage read as 0; without a usage object the usage stays null.
            textGeneration.setUsage(new UsageImpl(usage.optInt("prompt_tokens"), usage.optInt("completion_tokens"),
                    usage.optInt("total_tokens")));
        }
        return textGeneration;
    }

    /**
     * Rebuilds one body from the events made by processStreamChunk: the pieces of each choice join
     * in order, and the last id, model, created and usage win.
     */
    private static JSONObject convertStreamDataToCompletion(JSONObject data) {
        JSONObject responseObj = new JSONObject();
        // The map is sorted by choice index, so choices come out in index order whatever streamed
        // first. Example: index 1 "b", then index 0 "a", then index 0 "c" rebuild as choice 0 "ac"
        // and choice 1 "b".
        Map<Integer, StringBuilder> texts = new TreeMap<>();
        JSONArray dataArr = data.getJSONArray("data");
        for (int i = 0; i < dataArr.length(); i++) {
            JSONObject event = dataArr.getJSONObject(i);
            // An event holds its chunk under data when it had text and under metadata otherwise,
            // as processStreamChunk emits them. An event with neither throws JSONException.
            JSONObject chunk = event.has("data") ? event.getJSONObject("data") : event.getJSONObject("metadata");
            // Later chunks overwrite earlier ones. A chunk that lacks a field leaves the earlier
            // value in place, because processStreamChunk puts null for a missing field and
            // org.json then omits the key.
            for (String key : new String[] { "id", "model", "created", "usage" }) {
                if (chunk.has(key)) {
                    responseObj.put(key, chunk.get(key));
                }
            }
            JSONArray results = chunk.optJSONArray("results", new JSONArray());
            for (int j = 0; j < results.length(); j++) {
                JSONObject result = results.getJSONObject(j);
                // Each result needs an int index and a string content, or a JSONException ends the
                // rebuild.
                texts.computeIfAbsent(result.getInt("index"), k -> new StringBuilder()).append(result.getString("content"));
            }
        }
        JSONArray choices = new JSONArray();
        // The rebuilt choices use the completion shape, text instead of message, which getResponse
        // accepts.
        texts.forEach((index, text) -> choices.put(new JSONObject().put("index", index).put("text", text.toString())));
        return responseObj.put("choices", choices);
    }

    /**
     * Turns raw server-sent lines into generate events. Each "data: {chunk}" line gives a data event
     * when it carries text (results [{index, content}]), else a metadata event; "data: [DONE]" and
     * other lines give none.
     */
    public static JSONArray processStreamChunk(JSONArray eventsArr) {
        JSONArray resultArr = new JSONArray();
        // A null input yields an empty array, not null.
        for (int i = 0; eventsArr != null && i < eventsArr.length(); i++) {
            String line = eventsArr.optString(i).trim();
            // Only lines whose payload after "data:" begins with { are parsed, so "data: [DONE]",
            // "event:" lines and blank lines are skipped without error.
            if (!line.startsWith("data:") || !line.substring(5).trim().startsWith("{")) {
                continue;
            }
            try {
                JSONObject chunk = new JSONObject(line.substring(5).trim());
                JSONObject resultObj = new JSONObject().put("object", "stream.chunk");
                for (String key : new String[] { "id", "model", "created" }) {
                    resultObj.put(key, chunk.opt(key));
                }
                // Usage is copied only when it is an object; a JSON null usage is dropped.
                if (chunk.optJSONObject("usage") != null) {
                    resultObj.put("usage", chunk.getJSONObject("usage"));
                }
                JSONArray results = new JSONArray();
                JSONArray choices = chunk.optJSONArray("choices", new JSONArray());
                for (int j = 0; j < choices.length(); j++) {
                    // A chat chunk holds delta.content, a completion chunk holds text.
                    JSONObject choice = choices.getJSONObject(j);
                    JSONObject delta = choice.optJSONObject("delta", new JSONObject());
                    // A delta with no content, or a null content, falls back to the choice's text,
                    // and to null when that is missing too.
                    String content = delta.optString("content", choice.optString("text", null));
                    // A choice with neither content nor text is dropped, so a chunk holding only
                    // finish_reason gives no result.
                    if (content != null) {
                        results.put(new JSONObject().put("index", choice.optInt("index")).put("content", content));
                    }
                }
                if (results.length() > 0) {
                    resultObj.put("results", results);
                }
                // A chunk with at least one result is wrapped as data and any other chunk as
                // metadata. Chunks without text therefore still reach the rebuild and carry their
                // id, model and usage.
                resultArr.put(new JSONObject().put(results.length() > 0 ? "data" : "metadata", resultObj)
                        .put("event", "generate"));
            } catch (JSONException je) {
                // A malformed chunk is logged and skipped, so one bad line does not lose the rest
                // of the batch.
                LOGGER.log(Level.SEVERE, "Exception occurred", je);
            }
        }
        return resultArr;
    }
}
