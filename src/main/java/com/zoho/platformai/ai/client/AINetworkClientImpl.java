/*
 * Blocking HTTP transport for every vendor call, built on HttpURLConnection. It fills URL
 * placeholders from the extra params, applies the method, timeout and headers, writes a JSON body
 * for POSTs, then reads the reply. A status of 400 or above becomes an AIAPIException built from
 * the error body. I/O failures are logged and rethrown as AIException. The returned map always
 * holds status_code and a response string. When streaming was requested and a parser is set, the
 * response is instead a JSON object that gathers every parsed event, each of which has already
 * been pushed to the handler.
 */
package com.zoho.platformai.ai.client;

import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.AIException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a call's request over HTTP and hands back its status ({@code status_code}) and body
 * ({@code response}). A streamed reply is read line by line through the call's parser.
 */
public class AINetworkClientImpl {

    private static final Logger LOGGER = Logger.getLogger(AINetworkClientImpl.class.getName());

    public static HashMap<String, Object> getRequest(CallConfiguration configuration) throws AIException {
        return send(configuration, "GET", null, false);
    }

    public static HashMap<String, Object> postRequest(CallConfiguration configuration, JSONObject body, boolean isStream)
            throws AIException {
        return send(configuration, "POST", body, isStream);
    }

    private static HashMap<String, Object> send(CallConfiguration configuration, String method, JSONObject body,
            boolean isStream) throws AIException {
        String api = configuration.getApi();
        // Substitute {key} placeholders in the API URL with the extra params
        for (Map.Entry<String, String> param : configuration.getExtraParams().entrySet()) {
            // Example: with the extra param deployment=gpt4, a URL containing {deployment} gets
            // gpt4 in its place. Keys with no matching placeholder change nothing, and
            // placeholders with no matching key stay as written.
            api = api.replace("{" + param.getKey() + "}", param.getValue());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
            connection.setRequestMethod(method);
            // Only the read timeout is set here. No connect timeout is set.
            connection.setReadTimeout(configuration.getReadTimeout());
            configuration.getHeaders().forEach(connection::setRequestProperty);
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so it overrides any Content-Type they carried.
                connection.setRequestProperty("Content-Type", "application/json");
                // The body must be written before getResponseCode, which sends the request and
                // waits for the reply.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                // getErrorStream may return null, and read turns that into an empty body.
                throw apiException(status, read(connection.getErrorStream()));
            }
            HashMap<String, Object> responseMap = new HashMap<>();
            responseMap.put("status_code", status);
            // A streaming request with no parser set falls back to reading the whole body as plain
            // text.
            if (isStream && configuration.getStreamResponseParserFn() != null) {
                responseMap.put("response", readStream(connection.getInputStream(), configuration).toString());
            } else {
                responseMap.put("response", read(connection.getInputStream()));
            }
            return responseMap;
        } catch (IOException e) {
            // Only IOException is caught here, so an AIAPIException from the status check passes
            // through unchanged.
            LOGGER.log(Level.SEVERE, "Exception occurred while calling " + api, e);
            throw new AIException(e.getMessage());
        }
    }

    /**
     * Each non-empty line goes to the parser alone; every event it makes goes to the handler as it
     * comes, and is kept for the folded body.
     */
    private static JSONObject readStream(InputStream in, CallConfiguration configuration) throws IOException {
        Function<JSONArray, JSONArray> parser = configuration.getStreamResponseParserFn();
        Supplier<Consumer<JSONObject>> supplier = configuration.getStreamResponseHandlerSupplier();
        // The supplier is asked once per call, so each streamed reply gets its own handler.
        Consumer<JSONObject> handler = supplier == null ? null : supplier.get();
        JSONArray events = new JSONArray();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is wrapped in a one-element array for the parser. Blank lines, a null
                // result or an empty array contribute no events.
                JSONArray parsed = line.trim().isEmpty() ? null : parser.apply(new JSONArray().put(line));
                for (int i = 0; parsed != null && i < parsed.length(); i++) {
                    if (handler != null) {
                        handler.accept(parsed.getJSONObject(i));
                    }
                    events.put(parsed.getJSONObject(i));
                }
            }
        }
        // Example: two parsed events e1 and e2 give {"stream":true,"data":[e1,e2]}, which send
        // stores as a string.
        return new JSONObject().put("stream", true).put("data", events);
    }

    /**
     * The message is taken from error.message if present, otherwise the top-level message,
     * otherwise the raw body. Example: status 401 with body {"error":{"message":"bad key"}} gives
     * the message "bad key". A non-JSON body is wrapped as {"message": body}, so the message is
     * the body text.
     */
    private static AIAPIException apiException(int status, String body) {
        JSONObject errorObj;
        try {
            errorObj = new JSONObject(body);
        } catch (JSONException e) {
            errorObj = new JSONObject().put("message", body);
        }
        JSONObject error = errorObj.optJSONObject("error");
        String message = error != null ? error.optString("message", body) : errorObj.optString("message", body);
        return new AIAPIException(message, status, errorObj);
    }

    private static String read(InputStream in) throws IOException {
        // A null stream reads as empty text instead of failing.
        if (in == null) {
            return "";
        }
        // try-with-resources closes the stream once all its bytes are read.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
