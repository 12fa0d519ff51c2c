/*
 * One generated image, reached through its URL.
 */
package com.zoho.platformai.ai.model;

public interface Image {
    String getURL();
}
