/*
 * Read-only contract that exposes a request's settings as getters: the input text and context,
 * numeric tuning values, model, size and format choices, tool definitions and tool choice, JSON
 * arrays for labels, apps, actions and schemas, a language pair, documents and free-form
 * parameters. No behaviour is defined here, and implementations supply every value.
 */
package com.zoho.platformai.ai.model;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Reading {

    public String getOrganization_id();

    public int getVariations();

    public String getText();

    /**
     * Boxed return types such as Float and Integer can return null, whereas getVariations,
     * isStream, skipPreProcess and isDateFormating return primitives and so always have a value.
     */
    public Float getTemperature();

    public Integer getMax_tokens();

    public Float getTop_p();
    public String getModel();
    public String getSize();
    public String getFormat();
    public Float getTop_k();
    public JSONArray getSentiments() ;
    public JSONArray getTones() ;
    public JSONArray getLabels() ;
    public String getContext();
    public String getTask();
    public List<Tool> getTools();
    public Integer getSeed();
    public ToolChoice getToolChoice();
    public Integer getQuality();
    public Integer getDimensions() ;
    public Boolean getToTruncate() ;
    public boolean isStream() ;
    public String getRule() ;
    public String getLength() ;
    public JSONArray getApps() ;
    public JSONArray getActions() ;
    public JSONArray getAttributes();
    public Boolean getNormalizeEmbeddings();
    public JSONArray getResumeConstraints();
    public String getTargetLanguage();
    public String getSourceLanguage();
    public boolean skipPreProcess();
    public String getRequestIdentifier();
    public String getTone() ;
    public Integer getNumberOfWords() ;
    public List<HashMap<String, String>> getDocuments() ;
    public String getStyle();
    public String getDDLSchema();
    public JSONArray getJSONSchema();
    public boolean isDateFormating() ;
    public String getTimeZone();
    public String getUserIdentifier();
    public JSONObject getParameters();
}
