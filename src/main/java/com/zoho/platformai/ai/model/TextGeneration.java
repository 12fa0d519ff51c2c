/*
 * A read-only view of a text-generation reply: its identity, model, creation time, token usage,
 * texts and streaming flag.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

public interface TextGeneration {
    String getId();

    String getObject();

    String getModel();

    long getCreated_time();

    Usage getUsage();

    List<Text> getData();

    boolean isStream();
}
