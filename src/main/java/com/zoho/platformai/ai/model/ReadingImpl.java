/*
 * Mutable bag of request options that request builders read through the Reading and ChatReading
 * getters. Only the options stored in fields have setters. Chat roles and contents are not stored;
 * they are derived from the text on every call, so both arrays always follow the current text.
 */
package com.zoho.platformai.ai.model;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options of one request. Options that nothing in this library sets answer null or false.
 * Roles and content come from the text: a JSON array of {role, content} turns gives one entry a
 * turn, any other text is one user turn.
 */
public class ReadingImpl implements ChatReading {

    private String text;
    private String model;
    /**
     * Zero unless set. As an int it can never be null, unlike the boxed options.
     */
    private int variations;
    /**
     * Boxed so that null means unset. AnthropicUtil then leaves out temperature and top_p and uses
     * 1024 max tokens.
     */
    private Float temperature;
    private Integer maxTokens;
    private Float topP;
    private String size;
    private String format;
    private Integer dimensions;
    /**
     * False by default. A call streams only when this is true and the call also has a handler
     * supplier.
     */
    private boolean stream;
    /**
     * AnthropicUtil sends this as the system prompt unless a system turn in the text overrides it.
     */
    private String context;
    private String task;
    private String length;
    private String tone;
    private JSONArray jsonSchema;
    private boolean dateFormating;
    private String timeZone;

    @Override
    public String[] getRoles() {
        return turns("role");
    }

    @Override
    public String[] getContent() {
        return turns("content");
    }

    /**
     * The text is parsed again on every call. Example: text [{"role":"system","content":"Be
     * brief"},{"role":"user","content":"Hi"}] gives roles [system, user] and contents [Be brief,
     * Hi].
     */
    private String[] turns(String key) {
        if (text == null) {
            // Null text gives empty arrays, so AnthropicUtil would send an empty messages list.
            return new String[0];
        }
        try {
            JSONArray chat = new JSONArray(text);
            String[] values = new String[chat.length()];
            for (int i = 0; i < values.length; i++) {
                // getJSONObject and getString throw JSONException when an entry is not an object
                // or lacks a string under the key. That sends the text to the single-turn fallback
                // below.
                values[i] = chat.getJSONObject(i).getString(key);
            }
            return values;
        } catch (JSONException e) {
            // Example: the text "Summarize this" gives roles [user] and contents [Summarize this].
            // A JSON object text also ends up here because it is not an array.
            return new String[] { "role".equals(key) ? "user" : text };
        }
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public int getVariations() {
        return variations;
    }

    public void setVariations(int variations) {
        this.variations = variations;
    }

    @Override
    public Float getTemperature() {
        return temperature;
    }

    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    @Override
    public Integer getMax_tokens() {
        return maxTokens;
    }

    /**
     * Stored as maxTokens but read back through getMax_tokens.
     */
    public void setMaxTokens(Integer maxTokens) {
        this.maxTokens = maxTokens;
    }

    @Override
    public Float getTop_p() {
        return topP;
    }

    public void setTopP(Float topP) {
        this.topP = topP;
    }

    /**
     * Getters that return a constant, like this one, have no field or setter, so builders always
     * see these options as unset.
     */
    @Override
    public Float getTop_k() {
        return null;
    }

    @Override
    public Integer getSeed() {
        return null;
    }

    @Override
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    @Override
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public Integer getQuality() {
        return null;
    }

    @Override
    public String getStyle() {
        return null;
    }

    @Override
    public Integer getDimensions() {
        return dimensions;
    }

    public void setDimensions(Integer dimensions) {
        this.dimensions = dimensions;
    }

    @Override
    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    @Override
    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    @Override
    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    @Override
    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    @Override
    public String getTone() {
        return tone;
    }

    public void setTone(String tone) {
        this.tone = tone;
    }

    @Override
    public JSONArray getJSONSchema() {
        return jsonSchema;
    }

    /**
     * Stores the caller's array itself, not a copy, so changes the caller makes later are seen
     * here.
     */
    public void setJSONSchema(JSONArray jsonSchema) {
        this.jsonSchema = jsonSchema;
    }

    @Override
    public boolean isDateFormating() {
        return dateFormating;
    }

    public void setDateFormating(boolean dateFormating) {
        this.dateFormating = dateFormating;
    }

    @Override
    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public String getUserIdentifier() {
        return null;
    }

    @Override
    public String getOrganization_id() {
        return null;
    }

    @Override
    public JSONArray getSentiments() {
        return null;
    }

    @Override
    public JSONArray getTones() {
        return null;
    }

    @Override
    public JSONArray getLabels() {
        return null;
    }

    @Override
    public List<Tool> getTools() {
        return null;
    }

    @Override
    public ToolChoice getToolChoice() {
        return null;
    }

    @Override
    public Boolean getToTruncate() {
        return null;
    }

    @Override
    public String getRule() {
        return null;
    }

    @Override
    public JSONArray getApps() {
        return null;
    }

    @Override
    public JSONArray getActions() {
        return null;
    }

    @Override
    public JSONArray getAttributes() {
        return null;
    }

    @Override
    public Boolean getNormalizeEmbeddings() {
        return null;
    }

    @Override
    public JSONArray getResumeConstraints() {
        return null;
    }

    @Override
    public String getTargetLanguage() {
        return null;
    }

    @Override
    public String getSourceLanguage() {
        return null;
    }

    /**
     * Always false. Nothing in this class can turn it on.
     */
    @Override
    public boolean skipPreProcess() {
        return false;
    }

    @Override
    public String getRequestIdentifier() {
        return null;
    }

    @Override
    public Integer getNumberOfWords() {
        return null;
    }

    @Override
    public List<HashMap<String, String>> getDocuments() {
        return null;
    }

    @Override
    public String getDDLSchema() {
        return null;
    }

    @Override
    public JSONObject getParameters() {
        return null;
    }
}
