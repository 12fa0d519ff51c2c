/*
 * Each handler owns its token map, so the same instance must mask the request and unmask the
 * reply, and one handler cannot restore another's tokens. Patterns are copied at construction from
 * whatever PIIUtil last loaded, so loadModels must run first, and a later reload does not change
 * an existing handler.
 */
package com.zoho.platformai.pii;

import com.zoho.platformai.ai.pii.PIIResponseHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each match of the loaded PII types with {@code [TYPE_n]} and remembers it, so that
 * unmaskPII can put the original back.
 */
public class PIIHandler implements PIIResponseHandler {

    private final Map<String, Pattern> patterns = new LinkedHashMap<>();
    private final Map<String, String> masked = new LinkedHashMap<>();

    public PIIHandler() {
        this(null);
    }

    public PIIHandler(List<String> piiList) {
        PIIUtil.getModels().forEach((type, pattern) -> {
            // A null list keeps every loaded type.
            if (piiList == null || piiList.contains(type)) {
                patterns.put(type, pattern);
            }
        });
    }

    @Override
    public String maskPII(String text) {
        if (text == null) {
            return null;
        }
        for (Map.Entry<String, Pattern> entry : patterns.entrySet()) {
            Matcher matcher = entry.getValue().matcher(text);
            StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                // Numbering runs across all types and all calls on this handler. Example: two
                // matches of type A, then one of type B, give [A_1], [A_2] and [B_3].
                String token = "[" + entry.getKey() + "_" + (masked.size() + 1) + "]";
                masked.put(token, matcher.group());
                // quoteReplacement makes any $ or \ in the token literal.
                matcher.appendReplacement(result, Matcher.quoteReplacement(token));
            }
            text = matcher.appendTail(result).toString();
        }
        return text;
    }

    @Override
    public String unmaskPII(String text) {
        if (text == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : masked.entrySet()) {
            // Tokens are restored in the order they were created; a token that is absent from the
            // reply is simply skipped.
            text = text.replace(entry.getKey(), entry.getValue());
        }
        return text;
    }
}
