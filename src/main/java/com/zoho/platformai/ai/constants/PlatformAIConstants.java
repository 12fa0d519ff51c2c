/*
 * Vendor names and image quality levels, each with a lookup from its external form.
 */
package com.zoho.platformai.ai.constants;

public final class PlatformAIConstants {

    public enum AIVendor {
        OPENAI("openai"), ANTHROPIC("anthropic"), AZURE_OAI("azure_oai"), GOOGLE_PALM("google_palm"),
        GOOGLE_AI("google_ai"), GOOGLE_VERTEX("google_vertex"), COHERE("cohere"), DEEPSEEK("deepseek"), ZIA("zia");

        private final String value;

        AIVendor(String value) {
            this.value = value;
        }

        /**
         * The vendor's name as the connector knows it, or null for an unknown vendor.
         */
        public static String getAIVendor(String aiVendor) {
            // Matching ignores case, so "OpenAI" returns "openai". A null argument matches
            // nothing, so the result is null.
            for (AIVendor vendor : values()) {
                if (vendor.value.equalsIgnoreCase(aiVendor)) {
                    return vendor.value;
                }
            }
            return null;
        }
    }

    public enum Quality {
        STANDARD, HD;

        /**
         * 0 is standard, 1 is hd.
         */
        public static String getQuality(Integer quality) {
            // The value indexes values(), so 1 gives "HD". A null quality throws
            // NullPointerException on unboxing, and a value above 1 throws
            // ArrayIndexOutOfBoundsException.
            return values()[quality].name();
        }
    }
}
