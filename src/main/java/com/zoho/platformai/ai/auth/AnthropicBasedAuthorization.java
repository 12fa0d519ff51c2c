/*
 * Anthropic credentials. The token goes in an x-api-key header rather than a bearer header,
 * together with a fixed anthropic-version header on every request.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class AnthropicBasedAuthorization extends Authorization {

    public AnthropicBasedAuthorization(String accessToken, String organizationId, String tokenId) {
        super(accessToken, organizationId, tokenId);
    }

    @Override
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-api-key", accessToken);
        headers.put("anthropic-version", "2023-06-01");
        return headers;
    }
}
