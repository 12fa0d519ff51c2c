/*
 * Read-only view of one tool entry: its type, id, Function and index.
 */
package com.zoho.platformai.ai.model;

public interface Tool {
    String getType();
    String getId();
    Function getFunction();
    public Integer getIndex();
}
