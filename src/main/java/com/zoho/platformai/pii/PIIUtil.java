/*
 * Keeps the PII patterns in one process-wide map that every PIIHandler built afterwards copies. A
 * load builds a new map and swaps it in whole through the volatile field, so readers see either
 * the old set or the new one, never a partial set.
 */
package com.zoho.platformai.pii;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Loads the PII types ({@code TYPE=regex}) from {@code <appHome>/conf/pii.properties}, keeping the listed
 * types, or all of them when no list is given.
 */
public class PIIUtil {

    private static volatile Map<String, Pattern> models = new LinkedHashMap<>();
    private final List<String> piiList;

    public PIIUtil(List<String> piiList) {
        this.piiList = piiList;
    }

    public void loadModels(String appHome) throws IOException {
        Map<String, Pattern> loaded = new LinkedHashMap<>();
        File file = new File(new File(appHome, "conf"), "pii.properties");
        // A missing file leaves an empty set of types instead of failing. An invalid regex throws
        // PatternSyntaxException before the swap, so the old map stays in use.
        if (file.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            for (String type : properties.stringPropertyNames()) {
                if (piiList == null || piiList.contains(type)) {
                    loaded.put(type, Pattern.compile(properties.getProperty(type)));
                }
            }
        }
        models = loaded;
    }

    static Map<String, Pattern> getModels() {
        return models;
    }
}
