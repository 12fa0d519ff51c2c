/*
 * Gives read-only access to one piece of generated text in a reply.
 */
package com.zoho.platformai.ai.model;

public interface Text {
    String getData();
}
