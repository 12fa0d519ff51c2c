/*
 * Process-wide cache of vendor configurations keyed by vendor name. Each entry is filled on first
 * request from that vendor's properties file with the extra config laid over it.
 */
package com.zoho.platformai.ai.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads each vendor's configuration once from {@code <serverDir>/conf/<vendor>.properties} and keeps it.
 */
public class ConfigurationFactory {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationFactory.class.getName());
    private static final Map<String, Configuration> ROOT_CONFIGURATIONS = new ConcurrentHashMap<>();

    public static Configuration getInstance(String serverDir, String aiVendor, HashMap<String, String> extraConfig) {
        // Once a vendor is cached, later serverDir and extraConfig arguments are ignored until
        // clearRootConfigurations empties the cache.
        Configuration conf = ROOT_CONFIGURATIONS.get(aiVendor);
        if (conf != null) {
            return conf;
        }
        File file = new File(new File(serverDir, "conf"), aiVendor + ".properties");
        if (!file.isFile()) {
            LOGGER.log(Level.WARNING, "No configuration file {0}", file);
            // A missing file returns null and is not cached, so the next call looks for the file
            // again.
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while loading " + file, e);
            // A file that fails to load also returns null without being cached.
            return null;
        }
        if (extraConfig != null) {
            // Extra config overrides file values that share a key. For example, a base_url in
            // extraConfig replaces the file's base_url.
            properties.putAll(extraConfig);
        }
        conf = new Configuration(properties, extraConfig);
        ROOT_CONFIGURATIONS.put(aiVendor, conf);
        return conf;
    }

    public static void clearRootConfigurations() {
        ROOT_CONFIGURATIONS.clear();
    }
}
