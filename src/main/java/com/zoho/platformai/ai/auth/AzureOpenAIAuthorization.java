/*
 * Azure OpenAI credentials: the token goes in an api-key header, not in a bearer Authorization
 * header.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class AzureOpenAIAuthorization extends Authorization {

    public AzureOpenAIAuthorization(String accessToken, String organizationId, String tokenId) {
        super(accessToken, organizationId, tokenId);
    }

    @Override
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("api-key", accessToken);
        return headers;
    }
}
