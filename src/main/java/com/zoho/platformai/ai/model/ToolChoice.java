/*
 * A marker type with no members; nothing here constrains its implementations.
 */
package com.zoho.platformai.ai.model;

public interface ToolChoice {
}
