/*
 * A model a vendor lists: its id and provider name.
 */
package com.zoho.platformai.ai.model;

public interface AIModel {
    String getId();

    String getProvider();
}
