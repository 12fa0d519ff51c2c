/*
 * Turns a Reading into a JSON request body for one of five tasks (rephrase, insights, FAQ,
 * free-form generation, text-to-SQL), sends it, and passes the raw reply text to the matching
 * ZiaCrmTextGenerationImpl parser. Each public method follows the same order: build the body,
 * choose the transport from configuration.getIsTalos(), reduce the reply to a String, then parse.
 * The Talos path goes through postRequest, which fills URL placeholders and calls the Talos SDK.
 * The other path goes through AINetworkClientImpl and reads the "response" entry of its map. No
 * state is shared between calls apart from the logger.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.zia.ZiaCrmTextGenerationImpl;
import com.zoho.zia.ziatalos.sdk.HttpMethod;
import com.zoho.zia.ziatalos.sdk.ZiaTalosAPIService;
import com.zoho.zia.ziatalos.sdk.pojo.RequestConfiguration;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.entity.ContentType;
import shaded.org.apache.http.util.EntityUtils;

/**
 * Stateless holder of static helpers. The body builders throw IllegalStateException before any
 * network call, so input errors reach callers unwrapped rather than as AIException.
 */
public class ZiaCrmUtil {
    private static final Logger LOGGER = Logger.getLogger(ZiaCrmUtil.class.getName());

    /**
     * Sends the rephrase body and parses the reply together with the original Reading.
     */
    public static TextGeneration generateRephrase(Reading reading, CallConfiguration configuration) throws AIException {
        String response;
        if(configuration.getIsTalos()){
            response = postRequest(configuration, getRephraseJSONObject(reading));
        }else{
            // String.valueOf turns a missing "response" entry into the text "null", so the parser
            // receives a String either way.
            HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getRephraseJSONObject(reading), false);
            response = String.valueOf(responseMap.get("response"));
        }
        return ZiaCrmTextGenerationImpl.getRephraseResponse(response, reading);
    }

    public static TextGeneration generateInsights(Reading reading, CallConfiguration configuration) throws AIException {
        String response;
        if(configuration.getIsTalos()){
            response = postRequest(configuration, getInsightsJSONObject(reading));
        }else{
            HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getInsightsJSONObject(reading), false);
            response = String.valueOf(responseMap.get("response"));
        }
        return ZiaCrmTextGenerationImpl.getInsightsResponse(response, reading);
    }
    public static TextGeneration generateFAQ(Reading reading, CallConfiguration configuration) throws AIException {
        String response;
        if(configuration.getIsTalos()){
            response = postRequest(configuration, getFAQJSONObject(reading));
        }else{
            HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getFAQJSONObject(reading), false);
            response = String.valueOf(responseMap.get("response"));
        }
        return ZiaCrmTextGenerationImpl.getFAQResponse(response, reading);
    }

    public static TextGeneration generate (Reading reading, CallConfiguration configuration) throws AIException {
        String response;
        if(configuration.getIsTalos()){
            response = postRequest(configuration, getGenerateJSONObject(reading));
        }else{
            HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getGenerateJSONObject(reading), false);
            response = String.valueOf(responseMap.get("response"));
        }
        return ZiaCrmTextGenerationImpl.getGenerateResponse(response, reading);
    }

    /**
     * Builds the body with the schema-aware SQL builder but parses the reply with
     * getGenerateResponse, the same parser generate uses.
     */
    public static TextGeneration generateSQL (Reading reading, CallConfiguration configuration) throws AIException {
        String response;
        if(configuration.getIsTalos()){
            response = postRequest(configuration, getTextToSqlJSONObject(reading));
        }else{
            HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getTextToSqlJSONObject(reading), false);
            response = String.valueOf(responseMap.get("response"));
        }
        return ZiaCrmTextGenerationImpl.getGenerateResponse(response, reading);

    }

    /**
     * Flattens the caller's schema array into three name-keyed maps. Each element must carry a
     * "table_name" string and a "columns" object; getString and getJSONObject throw if either is
     * absent. A repeated table name overwrites the earlier entry in all three maps.
     */
    private static JSONObject getTextToSqlJSONObject(Reading reading) {
        JSONObject jsonObject = new JSONObject();
        JSONArray schema = reading.getJSONSchema();

        // An empty array is rejected as well as null, even though the message only mentions null.
        if(schema == null || schema.isEmpty()) throw new IllegalStateException("Schema cannot be null");
        if(reading.getText() == null || reading.getText().isEmpty()) throw new IllegalStateException("Prompt/Text cannot be null");

        jsonObject.put("prompt", reading.getText());

        JSONObject description = new JSONObject();
        JSONObject synonyms = new JSONObject();

        JSONObject reqSchema = new JSONObject();
        schema.forEach(json -> {
            JSONObject schemaObj = (JSONObject) json;
            String tableName = schemaObj.getString("table_name");
            JSONObject columns = schemaObj.getJSONObject("columns");
            JSONObject reqColumns = new JSONObject();
            // A column with "datatype" keeps that value as-is. Otherwise "type" decides the
            // result: "ownerlookup" becomes "OWNERLOOKUP", "lookup" becomes an object, and "enum"
            // becomes the column's own "enum" array. A column with neither key, or with any other
            // type, is left out. For example, {"Amount":{"datatype":"NUMBER"}} in table Deals
            // yields {"Deals":{"Amount":"NUMBER"}}.
            columns.keySet().forEach(key -> {
                JSONObject columnObj = columns.getJSONObject(key);
                if (columnObj.has("datatype")) {
                    reqColumns.put(key, columnObj.getString("datatype"));
                } else if(columnObj.has("type")){
                    String type = columnObj.getString("type");
                    if (type.equals("ownerlookup")) {
                        reqColumns.put(key, "OWNERLOOKUP");
                    } else if (type.equals("lookup")) {
                        JSONObject lookup = new JSONObject();
                        lookup.put("type", "LOOKUP");
                        // A lookup column must also carry "is_foreign_key" and a "reference"
                        // array, or the getters throw.
                        lookup.put("is_foreign_key", columnObj.getBoolean("is_foreign_key"));
                        lookup.put("reference", columnObj.getJSONArray("reference"));
                        reqColumns.put(key, lookup );
                    } else if (type.equals("enum")) {
                        reqColumns.put(key, columnObj.getJSONArray("enum"));
                    }
                }
            });
            reqSchema.put(tableName, reqColumns);
            if (schemaObj.has("description")) {
                description.put(tableName, schemaObj.getString("description"));
            }
            if (schemaObj.has("synonyms")) {
                synonyms.put(tableName, schemaObj.getJSONArray("synonyms"));
            }

        });
        // Schema, description and synonyms are sent as JSON text inside string fields, not as
        // nested objects. A table with no description therefore still contributes to an empty "{}"
        // string.
        jsonObject.put("schema", reqSchema.toString());
        jsonObject.put("description", description.toString());
        jsonObject.put("synonyms", synonyms.toString());

        // Date formatting is requested only when the flag is set and a time zone is present; the
        // flag alone adds nothing.
        if(reading.isDateFormating() && reading.getTimeZone() != null){
            jsonObject.put("date_formatting",true);
            jsonObject.put("timezone",reading.getTimeZone());
        }
        return jsonObject;
    }

    /**
     * Optional sampling fields are added only when set, so the service applies its own defaults
     * for anything omitted.
     */
    private static JSONObject getGenerateJSONObject(Reading reading) throws AIException {
        JSONObject jsonObject = new JSONObject();
        if(reading.getText() == null || reading.getText().isEmpty()) throw new IllegalStateException("Prompt/Text cannot be null");
        jsonObject.put("prompt", reading.getText());
        if (reading.getContext() != null && !reading.getContext().isEmpty()) {
            jsonObject.put("system_prompt", reading.getContext());
        }
        if (reading.getTop_k() != null) {
            jsonObject.put("top_k", reading.getTop_k());
        }
        if (reading.getTop_p() != null) {
            jsonObject.put("top_p", reading.getTop_p());
        }
        // Variations is a primitive-style count where 0 means unset, so best_of is sent only for
        // non-zero values.
        if (reading.getVariations() != 0) {
            jsonObject.put("best_of", reading.getVariations());
        }
        if (reading.getTemperature() != null) {
            jsonObject.put("temperature", reading.getTemperature());
        }
        // Both null and 0 fall back to 1000 tokens; any other value, including a negative one, is
        // passed through.
        if(reading.getMax_tokens() == null || reading.getMax_tokens() == 0){
            jsonObject.put("max_tokens", 1000);
        }else {
            jsonObject.put("max_tokens", reading.getMax_tokens());
        }
        if(reading.getModel() != null){
            jsonObject.put("model", reading.getModel());
        }
        return jsonObject;
    }

    /**
     * Unlike the generate builder, this one accepts an empty text and rejects only null. The body
     * is wrapped under "data".
     */
    private static JSONObject getInsightsJSONObject(Reading reading) throws AIException {
        JSONObject jsonObject = new JSONObject();
        if(reading.getText() == null) throw new IllegalStateException("Prompt/Text cannot be null");
        jsonObject.put("content", reading.getText());

        JSONArray tasks = new JSONArray();
        // The single task from the Reading becomes a one-element "tasks" array.
        tasks.put(reading.getTask());

        jsonObject.put("tasks", tasks);

        JSONObject constraints = new JSONObject();
        // A length turns into a constraint only for "keywords" (as "limit") or "summary" (as
        // "length"); for other tasks it is dropped. When a length is set, getTask() must be
        // non-null, because equals is called on it.
        if(reading.getLength() != null) {
            JSONObject taskConstraint = new JSONObject();
            if(reading.getTask().equals("keywords")){
                taskConstraint.put("limit",reading.getLength());
                constraints.put(reading.getTask(), taskConstraint);
            }else if(reading.getTask().equals("summary")){
                taskConstraint.put("length",reading.getLength());
                constraints.put(reading.getTask(), taskConstraint);
            }

            // Skips an empty "constraints" object when the task matched neither case.
            if (!constraints.isEmpty()) {
                jsonObject.put("constraints", constraints);
            }
        }
        // Every insights, rephrase and FAQ body carries this same fixed id.
        jsonObject.put("id", "platformai-001");

        return new JSONObject().put("data", jsonObject);
    }
    /**
     * Rephrase body: the text plus optional length and tone, wrapped under "data".
     */
    private static JSONObject getRephraseJSONObject(Reading reading) {
        JSONObject jsonObject = new JSONObject();
        if(reading.getText() == null) throw new IllegalStateException("Prompt/Text cannot be null");
        JSONObject rephraseObj = new JSONObject();
        rephraseObj.put("id", "platformai-001");
        rephraseObj.put("content", reading.getText());
        if(reading.getLength() != null) {
            rephraseObj.put("length", reading.getLength());
        }
        if(reading.getTone() != null) {
            rephraseObj.put("tone", reading.getTone());
        }
        jsonObject.put("data", rephraseObj);
        return jsonObject;
    }

    /**
     * FAQ body: the text goes in as "query", checked only for null.
     */
    private static JSONObject getFAQJSONObject(Reading reading) {
        JSONObject jsonObject = new JSONObject();

        if(reading.getText() == null) throw new IllegalStateException("Prompt/Text cannot be null");

        JSONObject faqObj = new JSONObject();
        faqObj.put("id", "platformai-001");
        faqObj.put("query", reading.getText());

        JSONArray reference_context = new JSONArray();
        // The context is always sent as a one-element array, even when it is unset.
        reference_context.put(reading.getContext());
        faqObj.put("reference_context", reference_context);

        // Only the exact format "mail_reply" adds the reply_mail flag; other formats send nothing
        // extra.
        if(reading.getFormat() != null && reading.getFormat().equals("mail_reply")){
            faqObj.put("reply_mail",true);
        }

        jsonObject.put("data", faqObj);

        return jsonObject;
    }

    /**
     * Sends the body through the Talos SDK and returns the reply body as text. getExtraParams()
     * must return a non-null map, since isEmpty is called on it directly.
     */
    public static String postRequest(CallConfiguration configuration, JSONObject jsonObject) throws AIException {
        try{
            String api = configuration.getApi();

            // Substitute {key} placeholders in the API URL with the extra params
            if(!configuration.getExtraParams().isEmpty()) {
                HashMap<String, String> extraParams = configuration.getExtraParams();
                for(Iterator<String> i = extraParams.keySet().iterator(); i.hasNext(); ){
                    String key = i.next();
                    // String.replace swaps every occurrence. For example, api "/v1/{org}/generate"
                    // with extraParams {org=123} becomes "/v1/123/generate". Placeholders with no
                    // matching key stay in the URL, and a null value makes replace throw, which
                    // the catch turns into an AIException.
                    api = api.replace("{"+key+"}", extraParams.get(key));
                }
            }

            LOGGER.log(Level.SEVERE, "api :: {0}", new String[]{api});
            ZiaTalosHttpRequest request = new ZiaTalosHttpRequest.Builder().url(api)
                    .httpMethod(HttpMethod.POST)
                    .contentType(ContentType.APPLICATION_JSON)
                    .data(jsonObject.toString())
                    .build();

            // Only the read timeout from the configuration is passed to the SDK call.
            RequestConfiguration requestConfiguration = new RequestConfiguration(configuration.getReadTimeout());
            HttpResponse response = ZiaTalosAPIService.execute(request, requestConfiguration);

            // Any exception from building the URL, sending, or reading the body is logged and
            // rethrown as an AIException.
            String res = EntityUtils.toString(response.getEntity());
            // The full reply body is logged before it is returned, at the same SEVERE level as the
            // URL.
            LOGGER.log(Level.SEVERE, "Response:: \n\n{0}\n\n",new String[]{res});
            return res;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception", e);
            // Only the message is carried over; the original exception appears in the log but is
            // not attached as the cause.
            throw new AIException(e.getMessage());
        }
    }


}
