/*
 * OpenAI credentials as a bearer header. The OpenAI-Organization header is added only when an
 * organization id is set, so null or empty ids add nothing.
 */
package com.zoho.platformai.ai.auth;

import java.util.HashMap;

public class OpenAIBasedAuthorization extends Authorization {

    public OpenAIBasedAuthorization(String accessToken, String organizationId, String tokenId) {
        super(accessToken, organizationId, tokenId);
    }

    @Override
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = getBearerHeaders();
        if (organizationId != null && !organizationId.isEmpty()) {
            headers.put("OpenAI-Organization", organizationId);
        }
        return headers;
    }
}
