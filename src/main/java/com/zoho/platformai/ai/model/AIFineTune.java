/*
 * Accessors for a fine-tune's base model, file ids, display name and epoch count.
 */
package com.zoho.platformai.ai.model;

public interface AIFineTune {
    String getBaseModel();

    String getTriainingFileId();

    String getValidationFileId();

    String getDisplayName();

    Integer getEpoch();
}
