/*
 * Declares the paired calls that PIIHandler implements with one shared token map.
 */
package com.zoho.platformai.ai.pii;

/**
 * Hides personal data in text sent to a vendor and puts it back in the vendor's reply.
 */
public interface PIIResponseHandler {
    String maskPII(String text);

    String unmaskPII(String text);
}
