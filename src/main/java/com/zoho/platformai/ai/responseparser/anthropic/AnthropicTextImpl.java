/*
 * An Anthropic text piece that behaves exactly like TextImpl and keeps the given string.
 */
package com.zoho.platformai.ai.responseparser.anthropic;

import com.zoho.platformai.ai.model.TextImpl;

public class AnthropicTextImpl extends TextImpl {

    public AnthropicTextImpl(String data) {
        super(data);
    }
}
