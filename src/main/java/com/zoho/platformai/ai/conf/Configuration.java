/*
 * Read-only view over one vendor's properties, whose values extra config may have overridden. The
 * extra params are also kept separately for URL placeholder substitution.
 */
package com.zoho.platformai.ai.conf;

import java.util.HashMap;
import java.util.Properties;

/**
 * One vendor's settings, read from its properties file with the extra config laid over them.
 */
public class Configuration {

    private final Properties properties;
    private final HashMap<String, String> extraParams;

    public Configuration(Properties properties, HashMap<String, String> extraParams) {
        this.properties = properties;
        // Keeps the same map the caller passed, not a copy.
        this.extraParams = extraParams == null ? new HashMap<>() : extraParams;
    }

    public String getBaseURL() {
        return properties.getProperty("base_url");
    }

    public String getDefaultAPI() {
        return properties.getProperty("default_api");
    }

    public String getDefaultModel() {
        return properties.getProperty("default_model");
    }

    public String getChatModel() {
        return properties.getProperty("chat_model");
    }

    public String getCompletionModel() {
        return properties.getProperty("completion_model");
    }

    /**
     * The path of an operation (models, chat, completion, image), or null when the vendor has none.
     */
    public String getApi(String operation) {
        return properties.getProperty(operation + "_api");
    }

    public int getReadTimeout() {
        // Defaults to 60000 ms when read_timeout is absent. A non-numeric value throws
        // NumberFormatException on every call.
        return Integer.parseInt(properties.getProperty("read_timeout", "60000"));
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }
}
