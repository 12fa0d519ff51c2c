/*
 * Vendor-side failure, with code API_ERROR and the parsed error body.
 */
package com.zoho.platformai.ai.exception;

import org.json.JSONObject;

/**
 * A failure reported by the vendor's API, carrying its status and error body.
 */
public class AIAPIException extends AIException {

    private JSONObject errorObj;

    public AIAPIException(String message) {
        super(message);
        this.code = "API_ERROR";
    }

    public AIAPIException(String message, int apiStatusCode, JSONObject errorObj) {
        this(message);
        // Replaces the default 400 with the vendor's actual HTTP status, so getStatusCode and
        // getApiStatusCode return the same value.
        this.statusCode = apiStatusCode;
        this.errorObj = errorObj;
    }

    public JSONObject getErrorObj() {
        return errorObj;
    }

    public int getApiStatusCode() {
        return statusCode;
    }
}
