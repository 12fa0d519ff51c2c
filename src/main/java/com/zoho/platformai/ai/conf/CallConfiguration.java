/*
 * Mutable per-call settings. AIClientImpl creates them, request builders fill them in, and
 * AINetworkClientImpl reads them. URL and headers are fixed at construction; timeout, extra params
 * and stream hooks are set afterwards. The stream parser is set only while a streaming body is
 * being built, so that step must finish before the request is sent.
 */
package com.zoho.platformai.ai.conf;

import java.util.HashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What one call needs: its URL, headers, timeout, extra params and, when streaming, the handler and parser.
 */
public class CallConfiguration {

    private final String api;
    private final HashMap<String, String> headers;
    /**
     * In milliseconds, as passed to HttpURLConnection.setReadTimeout. AIClientImpl replaces it
     * with the vendor's configured value.
     */
    private int readTimeout = 60000;
    private HashMap<String, String> extraParams = new HashMap<>();
    private boolean isTalos;
    private Supplier<Consumer<JSONObject>> streamResponseHandlerSupplier;
    /**
     * Given a one-element array holding a single streamed line, it returns the events parsed from
     * that line.
     */
    private Function<JSONArray, JSONArray> streamResponseParserFn;

    public CallConfiguration(String api, HashMap<String, String> headers) {
        this.api = api;
        // A null header map becomes an empty one, so the network client can iterate it without a
        // null check.
        this.headers = headers == null ? new HashMap<>() : headers;
    }

    public String getApi() {
        return api;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(HashMap<String, String> extraParams) {
        // A null map becomes empty, so placeholder substitution can always iterate it.
        this.extraParams = extraParams == null ? new HashMap<>() : extraParams;
    }

    public boolean getIsTalos() {
        return isTalos;
    }

    public void setIsTalos(boolean isTalos) {
        this.isTalos = isTalos;
    }

    public Supplier<Consumer<JSONObject>> getStreamResponseHandlerSupplier() {
        return streamResponseHandlerSupplier;
    }

    public void setStreamResponseHandlerSupplier(Supplier<Consumer<JSONObject>> streamResponseHandlerSupplier) {
        this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
    }

    public Function<JSONArray, JSONArray> getStreamResponseParserFn() {
        return streamResponseParserFn;
    }

    public void setStreamResponseParserFn(Function<JSONArray, JSONArray> streamResponseParserFn) {
        this.streamResponseParserFn = streamResponseParserFn;
    }
}
