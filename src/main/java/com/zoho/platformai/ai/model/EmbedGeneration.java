/*
 * Embedding result: the model name, one vector per input, and token usage.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

/**
 * One embedding vector per input, in the order of the inputs.
 */
public interface EmbedGeneration {
    String getModel();

    List<double[]> getData();

    Usage getUsage();
}
