/*
 * Checked exception for connector failures. Its code string is AI_ERROR by default, and subclasses
 * replace it.
 */
package com.zoho.platformai.ai.exception;

/**
 * A failure of a call to an AI vendor. The status code is 400 unless a subclass sets another.
 */
public class AIException extends Exception {

    protected String code = "AI_ERROR";
    protected int statusCode = 400;

    public AIException(String message) {
        super(message);
    }

    public String getCode() {
        return code;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
