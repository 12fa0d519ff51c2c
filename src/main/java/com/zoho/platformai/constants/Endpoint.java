/*
 * Names the call kinds and maps a category string to one of them by ordinal, so the order of the
 * constants is part of the contract.
 */
package com.zoho.platformai.constants;

/**
 * The kinds of call a category maps to.
 */
public enum Endpoint {
    CHAT, COMPLETION, COMPLETION_BATCH, IMAGE;

    /**
     * The ordinal of the constant named like the category (any case), else COMPLETION's.
     */
    public static int getEndpoint(String category) {
        for (Endpoint endpoint : values()) {
            if (endpoint.name().equalsIgnoreCase(category)) {
                return endpoint.ordinal();
            }
        }
        // A null or unknown category falls back to COMPLETION, since equalsIgnoreCase never
        // matches null.
        return COMPLETION.ordinal();
    }
}
