/*
 * Base class for vendor credentials. Each subclass decides how the stored token becomes request
 * headers, and AIClientImpl copies those headers into every call's configuration.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

/**
 * A vendor's credentials, turned into the headers each request carries.
 */
public abstract class Authorization {

    protected String accessToken;
    protected String organizationId;
    protected String tokenId;

    public Authorization(String accessToken, String organizationId, String tokenId) {
        this.accessToken = accessToken;
        this.organizationId = organizationId;
        this.tokenId = tokenId;
    }

    public abstract HashMap<String, String> getHeaders();

    /**
     * Returns a new map on each call, so a subclass can add headers to it without affecting any
     * other call.
     */
    protected HashMap<String, String> getBearerHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }
}
