/*
 * Reads an Anthropic usage object into token counts. A missing field counts as 0, so
 * {"input_tokens":2} yields 2, 0 and 2.
 */
package com.zoho.platformai.ai.responseparser.anthropic;

import com.zoho.platformai.ai.model.UsageImpl;

import org.json.JSONObject;

/**
 * Anthropic counts input and output tokens; the total is their sum.
 */
public class AnthropicUsageImpl extends UsageImpl {

    public AnthropicUsageImpl(JSONObject usage) {
        super(usage.optInt("input_tokens"), usage.optInt("output_tokens"),
                usage.optInt("input_tokens") + usage.optInt("output_tokens"));
    }
}
