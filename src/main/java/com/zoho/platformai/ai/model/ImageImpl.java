/*
 * Immutable Image that keeps the URL it was constructed with.
 */
package com.zoho.platformai.ai.model;

public class ImageImpl implements Image {

    private final String url;

    public ImageImpl(String url) {
        this.url = url;
    }

    @Override
    public String getURL() {
        return url;
    }
}
