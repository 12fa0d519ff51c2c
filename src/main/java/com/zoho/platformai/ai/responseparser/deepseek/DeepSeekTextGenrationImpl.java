package com.zoho.platformai.ai.responseparser.deepseek;

import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;

/**
 * DeepSeek replies and streams have the OpenAI shape, so their parser serves.
 */
public class DeepSeekTextGenrationImpl extends OpenAINewTextGenerationImpl {
}
