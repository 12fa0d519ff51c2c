/*
 * Read-only token counts, duration and variation count; every getter is boxed, so any may return
 * null.
 */
package com.zoho.platformai.ai.model;

public interface Usage {
    public Integer getPrompt_tokens();

    public Integer getCompletion_tokens();

    public Integer getTotal_tokens();

    public Integer getDuration();

    public Integer getVariations();
}
