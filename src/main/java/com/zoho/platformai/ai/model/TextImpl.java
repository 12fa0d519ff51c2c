/*
 * Holds one generated text, fixed at construction; a null is kept as given.
 */
package com.zoho.platformai.ai.model;

public class TextImpl implements Text {

    private final String data;

    public TextImpl(String data) {
        this.data = data;
    }

    @Override
    public String getData() {
        return data;
    }
}
