/*
 * Google AI credentials: only a bearer Authorization header is built from the access token.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class GoogleAIAuthorization extends Authorization {

    public GoogleAIAuthorization(String accessToken, String organizationId, String tokenId) {
        super(accessToken, organizationId, tokenId);
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return getBearerHeaders();
    }
}
