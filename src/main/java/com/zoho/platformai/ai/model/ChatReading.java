/*
 * Conversation view of a Reading. AIClientImpl casts readings to it for chat calls.
 */
package com.zoho.platformai.ai.model;

/**
 * A reading whose text is a conversation: roles and contents paired by index.
 */
public interface ChatReading extends Reading {
    String[] getRoles();

    String[] getContent();
}
