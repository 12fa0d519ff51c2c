/*
 * Token counts fixed at construction, where any count may be null; duration and variations are
 * always null.
 */
package com.zoho.platformai.ai.model;

public class UsageImpl implements Usage {

    /**
     * The counts are boxed so that a reply can leave one out; the embeddings parser passes a null
     * completion count.
     */
    private final Integer promptTokens;
    private final Integer completionTokens;
    private final Integer totalTokens;

    public UsageImpl(Integer promptTokens, Integer completionTokens, Integer totalTokens) {
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.totalTokens = totalTokens;
    }

    @Override
    public Integer getPrompt_tokens() {
        return promptTokens;
    }

    @Override
    public Integer getCompletion_tokens() {
        return completionTokens;
    }

    @Override
    public Integer getTotal_tokens() {
        return totalTokens;
    }

    /**
     * No duration is tracked here, so callers must allow for null.
     */
    @Override
    public Integer getDuration() {
        return null;
    }

    @Override
    public Integer getVariations() {
        return null;
    }
}
