/*
 * Immutable pair of id and provider, returned unchanged by the getters.
 */
package com.zoho.platformai.ai.model;

public class AIModelImpl implements AIModel {

    private final String id;
    private final String provider;

    public AIModelImpl(String id, String provider) {
        this.id = id;
        this.provider = provider;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getProvider() {
        return provider;
    }
}
