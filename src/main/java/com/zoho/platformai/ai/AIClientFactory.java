/*
 * Turns a vendor name into an AIClient. A name passes only if it is in a fixed list, and each call
 * builds a new AIClientImpl around the given configuration, authorization and stream-handler
 * supplier.
 */
package com.zoho.platformai.ai;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.exception.AIException;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;

public class AIClientFactory {

    /**
     * List.contains matches case-sensitively, so "OpenAI" is rejected. google_vertex, deepseek and
     * zia appear in the AIVendor enum but not here.
     */
    private static final List<String> VENDORS = Arrays.asList("openai", "anthropic", "azure_oai", "google_palm",
            "google_ai", "cohere");

    public static AIClient getInstance(String aiVendor, Configuration conf, Authorization auth,
            Supplier<Consumer<JSONObject>> streamResponseHandlerSupplier) throws AIException {
        if (!VENDORS.contains(aiVendor)) {
            throw new AIException("Given AIVendor is not supported");
        }
        return new AIClientImpl(aiVendor, conf, auth, streamResponseHandlerSupplier);
    }
}
