/*
 * Drives AIClientConnector as a host would, against a local VendorStandInServer that accepts the
 * key "key-1" and lists "model-1". initialize points the connector's static configuration at that
 * server's port, and validateToken and generate then make real HTTP calls. Each test checks the
 * reply and, through lastRequest, the JSON body the server received. The server echoes the last
 * user turn, so a result equal to the input shows exactly what the vendor was sent. Configuration
 * is static, so every test re-initializes first and changes it (PII list, another server, another
 * app home) only for itself.
 */
package com.zoho.platformai.ai.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.RecordedStandIn.lastRequest;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.responseparser.PlatformAITransformer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RecordedStandIn;
import standin.VendorStandInServer;

/**
 * The connector's calls as a host makes them, against the vendor stand-in.
 */
class AIClientConnectorTest {

    /**
     * Carries the only key the shared server accepts, so calls with it pass the server's auth
     * check; "wrong" below is what produces the 401.
     */
    static final JSONObject TOKEN = new JSONObject().put("access_token", "key-1");
    /**
     * Shared by all tests, started once before them and stopped after them, so its recorded
     * requests pile up across tests and only the newest one is ever read.
     */
    static VendorStandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = RecordedStandIn.start(List.of("model-1"));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void initialize() {
        // Runs before every test so that an override left by an earlier test (PII list, other
        // server, temporary app home) never leaks into the next one.
        initialize(".", server, null);
    }

    static void initialize(String appHome, VendorStandInServer to, List<String> piiList) {
        HashMap<String, String> extraConfig = new HashMap<>();
        // The server binds port 0, so its real port is read back here; the /v1 suffix is what
        // makes requests land on paths such as /v1/chat/completions, which lastRequest checks.
        extraConfig.put("base_url", "http://127.0.0.1:" + to.getPort() + "/v1");
        extraConfig.put("resource", "res");
        extraConfig.put("deployment", "dep");
        AIClientConnector.initialize(appHome, extraConfig, piiList);
    }

    static JSONObject input(String category, String content) {
        return new JSONObject().put("category", category).put("content", content);
    }

    /**
     * Throws a JSONException when the reply holds error instead of data, so a call that failed
     * stops the test at this point.
     */
    static JSONArray results(JSONObject reply) {
        return reply.getJSONObject("data").getJSONArray("results");
    }

    @Test
    void connectorNeedsAppHomeAndAVendorFileWithABaseUrl() {
        // Construction is expected to fail for an unknown vendor, after initialize(null, null),
        // and with a blank base_url; these calls overwrite the @BeforeEach setup, which the next
        // test restores.
        assertThrows(AIException.class, () -> new AIClientConnector("no_such_vendor"));
        AIClientConnector.initialize(null, null);
        assertThrows(AIException.class, () -> new AIClientConnector("openai"));
        HashMap<String, String> blankBase = new HashMap<>();
        blankBase.put("base_url", "");
        AIClientConnector.initialize(".", blankBase);
        assertThrows(AIException.class, () -> new AIClientConnector("openai"));
    }

    @Test
    void validateTokenAnswersFromTheModelList() throws Exception {
        AIClientConnector openai = new AIClientConnector("openai");
        // Valid because, for the accepted key, the server answers /models with a non-empty list.
        assertTrue(openai.validateToken(TOKEN).getJSONObject("data").getBoolean("is_valid"));

        JSONObject error = openai.validateToken(new JSONObject().put("access_token", "wrong")).getJSONObject("error");
        // The 401 and the type come from the server's auth check; the server's own error body is
        // expected under api_error.
        assertEquals(401, error.getInt("code"));
        assertEquals("authentication_error", error.getJSONObject("api_error").getJSONObject("error").getString("type"));
        // A null or empty token is expected to yield an error object, not an exception.
        assertTrue(openai.validateToken(null).has("error"));
        assertTrue(openai.validateToken(new JSONObject()).has("error"));

        // Same key but no models: the expected is_valid false means an empty model list counts as
        // invalid even when authentication passes. The finally block stops this second server even
        // if the assertion fails.
        VendorStandInServer empty = new VendorStandInServer(0, List.of("key-1"), List.of());
        try {
            initialize(".", empty, null);
            assertFalse(new AIClientConnector("openai").validateToken(TOKEN).getJSONObject("data").getBoolean("is_valid"));
        } finally {
            empty.stop();
        }
    }

    @Test
    void chatFromContentOrFromAChatArray() throws Exception {
        AIClientConnector openai = new AIClientConnector("openai");
        JSONObject reply = openai.generate(TOKEN, input("chat", "hello there"));
        // The server echoes the last user turn, so the result equals the content.
        assertEquals("hello there", results(reply).getString(0));
        assertEquals("openai", reply.getJSONObject("data").getString("ai_vendor"));
        JSONArray sent = lastRequest("/v1/chat/completions").getJSONArray("messages");
        // Only content was given, yet the first message sent has the system role.
        assertEquals("system", sent.getJSONObject(0).getString("role"));

        JSONArray chat = new JSONArray().put(new JSONObject().put("role", "user").put("content", "first"))
                .put(new JSONObject().put("role", "assistant").put("content", "ok"))
                .put(new JSONObject().put("role", "user").put("content", "second"));
        reply = openai.generate(TOKEN, new JSONObject().put("category", "chat").put("chat", chat));
        assertEquals("second", results(reply).getString(0));
        // Three messages, the same count as the chat array, so no system turn is added when a chat
        // array is supplied; the echo is its last user turn, "second".
        assertEquals(3, lastRequest("/v1/chat/completions").getJSONArray("messages").length());
    }

    @Test
    void promptCategoriesBuildTheirPrompts() throws Exception {
        AIClientConnector openai = new AIClientConnector("openai");
        JSONObject summary = input("summary", "the launch moved").put("category_style", "formal")
                .put("includes", new JSONArray().put("emojis").put("hashtags"));
        // The expected text is exactly the prompt the server received. category_style follows the
        // category name, and the includes are joined with " , " and padded by single spaces, which
        // gives the double spaces. The content is fenced in triple backticks.
        assertEquals("Generate Summary formal including  emojis , hashtags  for ```the launch moved```",
                results(openai.generate(TOKEN, summary)).getString(0));
        JSONObject completion = input("completion", "once upon").put("includes", new JSONArray().put("emojis"));
        assertEquals("Generate including  emojis  for ```once upon```", results(openai.generate(TOKEN, completion)).getString(0));

        // number_of_words 50 is written into the prompt, and the content is quoted.
        JSONObject note = input("shortnote", "rockets").put("number_of_words", 50);
        assertEquals("Write a short note in 50 words on the below topic.\n\n\"rockets\"",
                results(openai.generate(TOKEN, note)).getString(0));

        openai.generate(TOKEN, input("grammar", "he go home"));
        JSONArray turns = lastRequest("/v1/chat/completions").getJSONArray("messages");
        assertEquals("system", turns.getJSONObject(0).getString("role"));
        // For grammar the quoted content comes first and the instruction after it, as the second
        // message behind a system turn.
        assertEquals("\"he go home\"\n\nCorrect the above content", turns.getJSONObject(1).getString("content"));
    }

    @Test
    void completionSendsACompletionsRequest() throws Exception {
        JSONObject reply = new AIClientConnector("openai").generate(TOKEN, input("completion", "once upon"));
        assertEquals("once upon", results(reply).getString(0));
        // Completion uses the /v1/completions route and a fixed model name rather than model-1
        // from the server's list.
        assertEquals("gpt-3.5-turbo-instruct", lastRequest("/v1/completions").getString("model"));
    }

    @Test
    void imageVariationsGiveOneUrlEach() throws Exception {
        JSONObject reply = new AIClientConnector("openai").generate(TOKEN, input("image", "a cat").put("variations", 2));
        // The server builds one URL per requested n, indexed from 0, so two results with the
        // second ending in -1.png show that variations 2 was sent as n 2.
        assertEquals(2, results(reply).length());
        assertTrue(results(reply).getString(1).endsWith("-1.png"));
    }

    @Test
    void piiIsMaskedForTheVendorAndRestoredInResults() throws Exception {
        // Turns on EMAIL masking for this test only; the next @BeforeEach resets it.
        initialize(".", server, List.of("EMAIL"));
        JSONObject reply = new AIClientConnector("openai").generate(TOKEN, input("chat", "mail jane@example.com now"));
        assertEquals("mail jane@example.com now", results(reply).getString(0));
        String sent = lastRequest("/v1/chat/completions").toString();
        // The server saw only the placeholder [EMAIL_1] and echoed it, so the original address in
        // the result shows that the connector restored it.
        assertFalse(sent.contains("jane@example.com"), sent);
        assertTrue(sent.contains("[EMAIL_1]"), sent);
    }

    @Test
    void anthropicCallsAndItsMissingImageApi() throws Exception {
        AIClientConnector anthropic = new AIClientConnector("anthropic");
        assertTrue(anthropic.validateToken(TOKEN).getJSONObject("data").getBoolean("is_valid"));
        assertEquals("Generate Summary for ```news```", results(anthropic.generate(TOKEN, input("summary", "news"))).getString(0));

        JSONArray chat = new JSONArray().put(new JSONObject().put("role", "system").put("content", "be brief"))
                .put(new JSONObject().put("role", "user").put("content", "hi"));
        assertEquals("hi", results(anthropic.generate(TOKEN, input("chat", "hi").put("chat", chat))).getString(0));
        JSONObject sent = lastRequest("/v1/messages");
        // The system turn from the chat array is sent as the top-level system field, and
        // max_tokens 1024 is added.
        assertEquals("be brief", sent.getString("system"));
        assertEquals(1024, sent.getInt("max_tokens"));

        anthropic.generate(TOKEN, input("grammar", "they was late"));
        String prompt = lastRequest("/v1/messages").getJSONArray("messages").getJSONObject(0).getString("content");
        // With no system turn, the grammar instruction is put in front of the one user message.
        assertTrue(prompt.startsWith("You are my language assistant.") && prompt.endsWith("\"they was late\"\n\nCorrect the above content"), prompt);

        JSONObject completion = anthropic.generate(TOKEN, input("completion", "go on"));
        // The server counts whitespace-separated words in all messages plus system, so 2 means the
        // messages sent held two words in all, reported back as prompt_tokens.
        assertEquals(2, completion.getJSONObject("data").getJSONObject("usage").getInt("prompt_tokens"));

        JSONObject error = anthropic.generate(TOKEN, input("image", "a cat")).getJSONObject("error");
        // An unsupported category comes back as an error object naming the vendor, without
        // throwing.
        assertEquals("image is not supported by anthropic", error.getString("message"));
    }

    @Test
    void otherVendorsValidateAndSummarize() throws Exception {
        // Each vendor must pass the server's header check and reach a route the server answers;
        // the summary text is the echoed prompt.
        for (String vendor : List.of("azure_oai", "google_palm", "google_ai", "cohere")) {
            AIClientConnector connector = new AIClientConnector(vendor);
            assertTrue(connector.validateToken(TOKEN).getJSONObject("data").getBoolean("is_valid"), vendor);
            assertEquals("Generate Summary for ```x```", results(connector.generate(TOKEN, input("summary", "x"))).getString(0),
                    vendor);
        }
        JSONObject error = new AIClientConnector("google_ai").generate(TOKEN, input("image", "mountains").put("variations", 2));
        assertEquals("image is not supported by google_ai", error.getJSONObject("error").getString("message"));
    }

    @Test
    void aVendorOutsideTheConnectorGivesAnError(@TempDir Path appHome) throws Exception {
        Files.createDirectories(appHome.resolve("conf"));
        // A vendor file with a base_url lets construction succeed, unlike "no_such_vendor" above;
        // the expected error is the 400 "not supported" one, not a failed connection.
        Files.writeString(appHome.resolve("conf/deepseek.properties"), "base_url=http://127.0.0.1:1\n");
        initialize(appHome.toString(), server, null);
        JSONObject error = new AIClientConnector("deepseek").generate(TOKEN, input("chat", "hi")).getJSONObject("error");
        assertEquals("Given AIVendor is not supported", error.getString("message"));
        assertEquals(400, error.getInt("code"));
    }

    @Test
    void transformerReshapesInputAndOutputPerVendor() {
        // Transformer calls are static and send no HTTP request; azure_oai chat input gets a
        // default system turn ahead of the content.
        JSONObject in = PlatformAITransformer.getInputDataTransformed(input("chat", "hey").put("ai_vendor", "azure_oai"));
        assertEquals("You are a helpful assistant.", in.getJSONArray("chat").getJSONObject(0).getString("content"));
        assertEquals("hey", in.getJSONArray("chat").getJSONObject(1).getString("content"));
        // For a google_ai summary the content is copied to text.
        assertEquals("hey", PlatformAITransformer.getInputDataTransformed(input("summary", "hey")
                .put("ai_vendor", "google_ai")).getString("text"));

        JSONObject out = new JSONObject().put("model", "m").put("data", new JSONArray().put(new JSONObject().put("data", "r")));
        // Each item's data field becomes one entry of results, and ai_vendor is taken from the
        // input, so {data:[{data:"r"}]} gives results ["r"] with ai_vendor google_ai.
        JSONObject transformed = PlatformAITransformer.getOutputDataTransformed(
                new JSONObject().put("ai_vendor", "google_ai").put("category", "summary"), out);
        assertEquals("r", transformed.getJSONArray("results").getString(0));
        assertEquals("google_ai", transformed.getString("ai_vendor"));
    }
}
