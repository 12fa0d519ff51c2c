package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.RecordedStandIn.lastRequest;

import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.ReadingImpl;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.anthropic.AnthropicTextGenerationImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.RecordedStandIn;
import standin.VendorStandInServer;

/**
 * The vendor utilities' public calls, as a caller builds a reading and a call configuration for them.
 */
class VendorUtilTest {

    /**
     * Shared by all tests: it is started in start and stopped in stop, so no test may stop it.
     */
    static VendorStandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = RecordedStandIn.start(List.of("model-1", "model-2"));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static CallConfiguration call(String path, String header, String value) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(header, value);
        // Sends exactly one header, and the URL uses the server's actual port.
        return new CallConfiguration("http://127.0.0.1:" + server.getPort() + path, headers);
    }

    static CallConfiguration openAI(String path) {
        return call(path, "Authorization", "Bearer key-1");
    }

    static ReadingImpl reading(String model, String text) {
        ReadingImpl reading = new ReadingImpl();
        reading.setModel(model);
        reading.setText(text);
        return reading;
    }

    static String text(TextGeneration generation) {
        return generation.getData().get(0).getData();
    }

    static HashMap<String, Object> reply(String body) {
        HashMap<String, Object> map = new HashMap<>();
        // Shapes a stored reply as the parsers read it. The status_code of 200 is one that
        // AnthropicUtil.checkError would replace with 400 for an error body.
        map.put("status_code", 200);
        map.put("response", body);
        return map;
    }

    @Test
    void azureModelsChatsStreamsAndEmbeddings() throws Exception {
        // The second listed id is expected at index 1, so the listing order is kept.
        ResponseList<AIModel> models = AzureUtil.getModels(null, openAI("/v1/models"));
        assertEquals("model-2", models.get(1).getId());

        // Three turns are passed as a JSON string in the reading's text, and the reply is expected
        // to echo the last user message.
        ReadingImpl chat = reading("gpt", new JSONArray().put(new JSONObject().put("role", "user").put("content", "a"))
                .put(new JSONObject().put("role", "assistant").put("content", "b"))
                .put(new JSONObject().put("role", "user").put("content", "last one")).toString());
        chat.setContext("be brief");
        assertEquals("last one", text(AzureUtil.generateChats(chat, openAI("/v1/chat/completions"))));
        JSONArray messages = lastRequest("/v1/chat/completions").getJSONArray("messages");
        // The context is expected as a separate first message ahead of the three turns, which
        // makes four.
        assertEquals(4, messages.length());
        assertEquals("be brief", messages.getJSONObject(0).getString("content"));

        chat.setStream(true);
        CallConfiguration streamed = openAI("/v1/chat/completions");
        List<JSONObject> events = new ArrayList<>();
        // Each stream gets a fresh handler that appends every event it receives in order.
        streamed.setStreamResponseHandlerSupplier(() -> events::add);
        TextGeneration generation = AzureUtil.generateChats(chat, streamed);
        assertTrue(generation.isStream());
        assertEquals("last one", text(generation));
        // Streaming must still yield one folded text equal to the plain reply, with usage.
        // Meanwhile the handler gets the chunks as data events whose results carry the pieces, the
        // first being "last ".
        assertEquals(8, generation.getUsage().getTotal_tokens());
        assertEquals(3, events.size());
        assertEquals("last ", events.get(0).getJSONObject("data").getJSONArray("results").getJSONObject(0).getString("content"));

        ReadingImpl embed = reading("embed", "hello world");
        // The dimensions are expected to size each vector: 4 gives length 4.
        embed.setDimensions(4);
        EmbedGeneration one = AzureUtil.generateEmbeddings(embed, openAI("/v1/embeddings"));
        assertEquals(1, one.getData().size());
        assertEquals(4, one.getData().get(0).length);
        // A JSON array string as text is expected to produce one vector per element.
        embed.setText("[\"a\",\"b c\"]");
        assertEquals(2, AzureUtil.generateEmbeddings(embed, openAI("/v1/embeddings")).getData().size());
    }

    @Test
    void deepSeekModelsAndChatsPlainAndStreamed() throws Exception {
        assertEquals("deepseek", DeepSeekUtil.getModels(null, openAI("/v1/models")).get(0).getProvider());

        ReadingImpl chat = reading("deepseek-chat", "hi there");
        // A plain text reading, not a message array, is expected to come back as the reply.
        assertEquals("hi there", text(DeepSeekUtil.generateChats(chat, openAI("/v1/chat/completions"))));

        chat.setStream(true);
        CallConfiguration streamed = openAI("/v1/chat/completions");
        List<JSONObject> events = new ArrayList<>();
        streamed.setStreamResponseHandlerSupplier(() -> events::add);
        TextGeneration generation = DeepSeekUtil.generateChats(chat, streamed);
        assertEquals("hi there", text(generation));
        assertEquals(2, events.size());
    }

    @Test
    void anthropicStreamedChatIsFoldedWithItsUsage() throws Exception {
        ReadingImpl chat = reading("claude", "hello big world");
        chat.setStream(true);
        // Anthropic calls authenticate with an x-api-key header instead of a bearer token.
        CallConfiguration streamed = call("/v1/messages", "x-api-key", "key-1");
        List<JSONObject> events = new ArrayList<>();
        streamed.setStreamResponseHandlerSupplier(() -> events::add);
        TextGeneration generation = AnthropicUtil.generateChats(chat, streamed);
        assertEquals("hello big world", text(generation));
        // A folded Anthropic stream is expected to report the object stream.chunk and to take its
        // usage from the stream.
        assertEquals("stream.chunk", generation.getObject());
        assertEquals(6, generation.getUsage().getTotal_tokens());
        assertEquals(5, events.size());
    }

    @Test
    void anthropicRepliesOfEachType() throws Exception {
        // Covers three body types: a message whose content blocks give the text and whose usage of
        // 2 input plus 3 output is expected to total 5; a completion whose completion field is the
        // text; and an error, which must throw.
        TextGeneration message = AnthropicTextGenerationImpl.getResponse(reply("{\"type\":\"message\",\"model\":\"c\","
                + "\"content\":[{\"type\":\"text\",\"text\":\"hi\"}],\"usage\":{\"input_tokens\":2,\"output_tokens\":3}}"), "anthropic");
        assertEquals("hi", text(message));
        assertEquals(5, message.getUsage().getTotal_tokens());
        assertEquals("done", text(AnthropicTextGenerationImpl.getResponse(
                reply("{\"type\":\"completion\",\"completion\":\"done\"}"), "anthropic")));
        AIAPIException error = assertThrows(AIAPIException.class, () -> AnthropicTextGenerationImpl.getResponse(
                reply("{\"type\":\"error\",\"error\":{\"type\":\"overloaded_error\",\"message\":\"busy\"}}"), "anthropic"));
        // The exception keeps the parsed body, so callers can read the vendor's error type.
        assertEquals("overloaded_error", error.getErrorObj().getJSONObject("error").getString("type"));

        // Of these four lines, only the text delta is expected to give an event; the event line,
        // the ping and the unparsable line give none.
        JSONArray lines = new JSONArray().put("event: ping").put("data: {\"type\":\"ping\"}").put("data: {not json}")
                .put("data: {\"type\":\"content_block_delta\",\"delta\":{\"type\":\"text_delta\",\"text\":\"Hi\"}}");
        JSONArray events = AnthropicTextGenerationImpl.processStreamChunk(lines);
        assertEquals(1, events.length());
        assertEquals("Hi", events.getJSONObject(0).getJSONObject("data").getJSONArray("results").getJSONObject(0).getString("content"));
        // An empty batch is expected to give null here, unlike
        // OpenAINewTextGenerationImpl.processStreamChunk, so callers must check for null.
        assertNull(AnthropicTextGenerationImpl.processStreamChunk(new JSONArray()));
    }

    static CallConfiguration zia(String route, boolean talos) {
        // The URL keeps a {host} placeholder that is expected to be filled from extraParams; no
        // headers are given.
        CallConfiguration configuration = new CallConfiguration("http://{host}/crm/zia/" + route, null);
        configuration.getExtraParams().put("host", "127.0.0.1:" + server.getPort());
        configuration.setIsTalos(talos);
        return configuration;
    }

    @Test
    void ziaCallsOverTheNetworkAndOverTalos() throws Exception {
        // Every Zia call runs both with and without Talos and must give the same results.
        for (boolean talos : new boolean[] { false, true }) {
            ReadingImpl rephrase = reading(null, "make it nicer");
            rephrase.setLength("short");
            rephrase.setTone("formal");
            assertEquals("make it nicer", text(ZiaCrmUtil.generateRephrase(rephrase, zia("rephrase", talos))));
            // Length and tone are expected inside the request's data object.
            assertEquals("formal", lastRequest("/crm/zia/rephrase").getJSONObject("data").getString("tone"));

            ReadingImpl insights = reading(null, "a b c a d");
            insights.setTask("summary");
            // For insights, the length and the task pick the result: with text "a b c a d" and
            // length 2, summary gives "a b" and keywords give ["a","b"] as JSON text.
            insights.setLength("2");
            assertEquals("a b", text(ZiaCrmUtil.generateInsights(insights, zia("insights", talos))));
            insights.setTask("keywords");
            assertEquals("[\"a\",\"b\"]", text(ZiaCrmUtil.generateInsights(insights, zia("insights", talos))));

            ReadingImpl faq = reading(null, "when?");
            faq.setContext("Mondays");
            faq.setFormat("mail_reply");
            // The context is expected back as the answer, and the mail_reply format is expected to
            // become reply_mail true in the request.
            assertEquals("Mondays", text(ZiaCrmUtil.generateFAQ(faq, zia("faq", talos))));
            assertTrue(lastRequest("/crm/zia/faq").getJSONObject("data").getBoolean("reply_mail"));

            ReadingImpl generate = reading(null, "write");
            generate.setContext("be kind");
            generate.setMaxTokens(0);
            assertEquals("write", text(ZiaCrmUtil.generate(generate, zia("generate", talos))));
            // A max token count of 0 is expected to be sent as 1000.
            assertEquals(1000, lastRequest("/crm/zia/generate").getInt("max_tokens"));

            ReadingImpl sql = reading(null, "big deals");
            // A one-table schema with a plain column, a lookup foreign key, an enum and synonyms.
            // The request is expected to carry the schema as a JSON string keyed by table and
            // column with upper-cased types, and the synonyms as a string.
            sql.setJSONSchema(new JSONArray().put(new JSONObject().put("table_name", "Deals")
                    .put("description", "sales").put("synonyms", new JSONArray().put("opportunities"))
                    .put("columns", new JSONObject().put("Amount", new JSONObject().put("datatype", "number"))
                            .put("Account", new JSONObject().put("type", "lookup").put("is_foreign_key", true)
                                    .put("reference", new JSONArray().put("Accounts")))
                            .put("Stage", new JSONObject().put("type", "enum").put("enum", new JSONArray().put("Won"))))));
            sql.setDateFormating(true);
            sql.setTimeZone("Asia/Kolkata");
            assertEquals("SELECT Account, Amount, Stage FROM Deals", text(ZiaCrmUtil.generateSQL(sql, zia("text2sql", talos))));
            JSONObject sent = lastRequest("/crm/zia/text2sql");
            assertEquals("LOOKUP", new JSONObject(sent.getString("schema")).getJSONObject("Deals")
                    .getJSONObject("Account").getString("type"));
            assertEquals("Asia/Kolkata", sent.getString("timezone"));
            assertTrue(sent.getString("synonyms").contains("opportunities"));
        }
    }

    @Test
    void ziaErrorPaths() {
        // Text-to-SQL without a schema is expected to fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ZiaCrmUtil.generateSQL(reading(null, "q"), zia("text2sql", false)));
        // Nothing is expected to answer at this address, and the failure message must be the same
        // with and without Talos.
        CallConfiguration closed = new CallConfiguration("http://127.0.0.1:1/crm/zia/generate", null);
        closed.setIsTalos(true);
        String overTalos = assertThrows(AIException.class, () -> ZiaCrmUtil.generate(reading(null, "q"), closed)).getMessage();
        closed.setIsTalos(false);
        assertEquals(assertThrows(AIException.class, () -> ZiaCrmUtil.generate(reading(null, "q"), closed)).getMessage(), overTalos);
        // An unknown route is expected to give an API error with status 400.
        AIAPIException error = assertThrows(AIAPIException.class,
                () -> ZiaCrmUtil.generate(reading(null, "q"), zia("unknown", false)));
        assertEquals(400, error.getApiStatusCode());
    }
}
