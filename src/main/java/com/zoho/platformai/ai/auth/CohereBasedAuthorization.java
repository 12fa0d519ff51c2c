/*
 * Cohere credentials: the token goes in a plain bearer Authorization header, and nothing else is
 * added.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class CohereBasedAuthorization extends Authorization {

    public CohereBasedAuthorization(String accessToken, String organizationId, String tokenId) {
        super(accessToken, organizationId, tokenId);
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return getBearerHeaders();
    }
}
