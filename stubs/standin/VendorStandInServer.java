// Stand-in for the AI vendors' servers, which cannot be reached from here: OpenAI-shaped routes
// (models, chat, completions, images, embeddings), the Anthropic Messages API and the Zia CRM routes.
// Every answer is computed from the request (the last user turn echoed back, token counts in words);
// no model is rebuilt and nothing is canned.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorStandInServer {

    private static final Logger LOGGER = Logger.getLogger(VendorStandInServer.class.getName());

    private final HttpServer server;
    private final Set<String> keys;
    private final List<String> models;

    public VendorStandInServer(int port, Collection<String> keys, Collection<String> models) throws IOException {
        this.keys = new LinkedHashSet<>(keys);
        this.models = new ArrayList<>(models);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Usage: VendorStandInServer port key1,key2 [model1,model2]
     */
    public static void main(String[] args) throws IOException {
        VendorStandInServer server = new VendorStandInServer(Integer.parseInt(args[0]), split(args[1]),
                args.length > 2 ? split(args[2]) : List.of());
        System.out.println("Vendor stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    private static List<String> split(String value) {
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean anthropic = path.endsWith("/messages");
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            LOGGER.log(Level.FINE, "{0} {1}", new Object[] { path, text });
            JSONObject req = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(text) : new JSONObject();
            if (path.contains("/zia/")) {
                send(exchange, 200, zia(path.substring(path.lastIndexOf('/') + 1), req));
                return;
            }
            // Every route accepts a listed key from any of the three headers, while the real
            // OpenAI API reads only the Bearer header and Anthropic's reads only x-api-key.
            if (!authorized(exchange)) {
                error(exchange, 401, anthropic, "authentication_error", "Incorrect API key provided");
                return;
            }
            if (path.endsWith("/models")) {
                JSONArray data = new JSONArray();
                // Each model has only id and object; OpenAI's model list also gives created and
                // owned_by.
                models.forEach(id -> data.put(new JSONObject().put("id", id).put("object", "model")));
                send(exchange, 200, new JSONObject().put("object", "list").put("data", data));
                return;
            }
            // Every route except Zia needs a model field here, images included, or it answers 400,
            // while OpenAI's image generation treats model as optional.
            String model = req.getString("model");
            if (path.endsWith("/chat/completions")) {
                JSONArray messages = req.getJSONArray("messages");
                // The reply is the last user turn echoed back, and usage counts
                // whitespace-separated words, while the real APIs generate text and count
                // tokenizer tokens; max_tokens is ignored, so output is never cut short.
                completion(exchange, req, model, "chat.completion", wordsOf(messages), lastUser(messages));
            } else if (path.endsWith("/completions")) {
                Object prompt = req.get("prompt");
                String last = prompt instanceof JSONArray ? ((JSONArray) prompt).getString(0) : prompt.toString();
                completion(exchange, req, model, "text_completion", words(prompt.toString()), last);
            } else if (path.endsWith("/images/generations")) {
                images(exchange, req);
            } else if (path.endsWith("/embeddings")) {
                embeddings(exchange, req, model);
            } else if (anthropic) {
                messages(exchange, req, model);
            } else {
                error(exchange, 404, false, "not_found", "Unknown route " + path);
            }
        } catch (JSONException | ClassCastException e) {
            error(exchange, 400, anthropic, "invalid_request_error", e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Stand-in failure", e);
            error(exchange, 500, anthropic, "api_error", String.valueOf(e));
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        return (bearer != null && keys.contains(bearer.replaceFirst("^Bearer ", "")))
                || keys.contains(exchange.getRequestHeaders().getFirst("x-api-key"))
                || keys.contains(exchange.getRequestHeaders().getFirst("api-key"));
    }

    /**
     * A chat (message.content) or completion (text) reply of n choices, or its event stream.
     */
    private void completion(HttpExchange exchange, JSONObject req, String model, String object, int promptTokens,
            String reply) throws IOException {
        String id = "cmpl-" + Integer.toHexString(reply.hashCode());
        long created = System.currentTimeMillis() / 1000;
        boolean chat = "chat.completion".equals(object);
        int n = req.optInt("n", 1);
        JSONObject usage = new JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", words(reply) * n)
                .put("total_tokens", promptTokens + words(reply) * n);
        if (req.optBoolean("stream")) {
            StringBuilder events = new StringBuilder();
            String[] pieces = reply.split("(?<= )");
            for (int i = 0; i < n; i++) {
                for (String piece : pieces) {
                    JSONObject choice = new JSONObject().put("index", i);
                    choice.put(chat ? "delta" : "text", chat ? new JSONObject().put("content", piece) : piece);
                    // Stream chunks never carry a role or a finish_reason, whereas OpenAI sends
                    // the role in the first chunk and finish_reason in the last choice chunk.
                    events.append("data: ").append(chunk(id, object, created, model).put("choices", new JSONArray().put(choice))).append("\n\n");
                }
            }
            JSONObject options = req.optJSONObject("stream_options");
            if (options != null && options.optBoolean("include_usage")) {
                events.append("data: ").append(chunk(id, object, created, model).put("choices", new JSONArray()).put("usage", usage))
                        .append("\n\n");
            }
            sendStream(exchange, events.append("data: [DONE]\n\n").toString());
            return;
        }
        JSONArray choices = new JSONArray();
        for (int i = 0; i < n; i++) {
            JSONObject choice = new JSONObject().put("index", i).put("finish_reason", "stop");
            choice.put(chat ? "message" : "text",
                    chat ? new JSONObject().put("role", "assistant").put("content", reply) : reply);
            choices.put(choice);
        }
        send(exchange, 200, new JSONObject().put("id", id).put("object", object).put("created", created)
                .put("model", model).put("choices", choices).put("usage", usage));
    }

    private static JSONObject chunk(String id, String object, long created, String model) {
        return new JSONObject().put("id", id).put("object", object + ".chunk").put("created", created).put("model", model);
    }

    private void images(HttpExchange exchange, JSONObject req) throws IOException {
        String prompt = req.getString("prompt");
        JSONArray data = new JSONArray();
        for (int i = 0; i < req.optInt("n", 1); i++) {
            // The URLs point back at this server, which has no route that serves them, whereas
            // OpenAI returns URLs of hosted images; size and quality are ignored.
            data.put(new JSONObject().put("url", "http://127.0.0.1:" + getPort() + "/images/"
                    + Integer.toHexString(prompt.hashCode()) + "-" + i + ".png"));
        }
        send(exchange, 200, new JSONObject().put("created", System.currentTimeMillis() / 1000).put("data", data));
    }

    /**
     * Each vector is the text's characters folded into the given number of dimensions, then scaled
     * to unit length.
     */
    private void embeddings(HttpExchange exchange, JSONObject req, String model) throws IOException {
        Object input = req.get("input");
        JSONArray inputs = input instanceof JSONArray ? (JSONArray) input : new JSONArray().put(input);
        // Only string inputs work here (token arrays fail in getString and give 400), while OpenAI
        // also accepts token arrays; dimensions defaults to 8, where OpenAI's embedding models
        // return hundreds or thousands.
        int dimensions = req.optInt("dimensions", 8);
        JSONArray data = new JSONArray();
        int tokens = 0;
        for (int i = 0; i < inputs.length(); i++) {
            String text = inputs.getString(i);
            tokens += words(text);
            double[] vector = new double[dimensions];
            for (int c = 0; c < text.length(); c++) {
                vector[c % dimensions] += text.charAt(c);
            }
            double norm = Math.sqrt(Arrays.stream(vector).map(v -> v * v).sum());
            JSONArray embedding = new JSONArray();
            Arrays.stream(vector).forEach(v -> embedding.put(norm == 0 ? 0 : v / norm));
            data.put(new JSONObject().put("object", "embedding").put("index", i).put("embedding", embedding));
        }
        send(exchange, 200, new JSONObject().put("object", "list").put("model", model).put("data", data)
                .put("usage", new JSONObject().put("prompt_tokens", tokens).put("total_tokens", tokens)));
    }

    private void messages(HttpExchange exchange, JSONObject req, String model) throws IOException {
        // Neither max_tokens nor the anthropic-version header is checked here, although the
        // Anthropic Messages API requires both.
        JSONArray messages = req.getJSONArray("messages");
        String reply = lastUser(messages);
        String id = "msg_" + Integer.toHexString(reply.hashCode());
        int input = wordsOf(messages) + words(req.optString("system"));
        if (!req.optBoolean("stream")) {
            send(exchange, 200, new JSONObject().put("id", id).put("type", "message").put("role", "assistant")
                    .put("model", model).put("stop_reason", "end_turn")
                    .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", reply)))
                    .put("usage", new JSONObject().put("input_tokens", input).put("output_tokens", words(reply))));
            return;
        }
        StringBuilder events = new StringBuilder();
        event(events, "message_start", new JSONObject().put("message", new JSONObject().put("id", id)
                .put("type", "message").put("role", "assistant").put("model", model).put("content", new JSONArray())
                .put("usage", new JSONObject().put("input_tokens", input).put("output_tokens", 0))));
        event(events, "content_block_start", new JSONObject().put("index", 0)
                .put("content_block", new JSONObject().put("type", "text").put("text", "")));
        event(events, "ping", new JSONObject());
        for (String piece : reply.split("(?<= )")) {
            event(events, "content_block_delta", new JSONObject().put("index", 0)
                    .put("delta", new JSONObject().put("type", "text_delta").put("text", piece)));
        }
        event(events, "content_block_stop", new JSONObject().put("index", 0));
        event(events, "message_delta", new JSONObject().put("delta", new JSONObject().put("stop_reason", "end_turn"))
                .put("usage", new JSONObject().put("output_tokens", words(reply))));
        event(events, "message_stop", new JSONObject());
        sendStream(exchange, events.toString());
    }

    private static void event(StringBuilder events, String type, JSONObject data) {
        events.append("event: ").append(type).append("\ndata: ").append(data.put("type", type)).append("\n\n");
    }

    /**
     * Zia CRM answers {"data":{"id","result"}}, the result computed from the request.
     */
    private static JSONObject zia(String route, JSONObject req) {
        JSONObject data = req.optJSONObject("data", req);
        Object result;
        switch (route) {
        case "rephrase":
            result = data.getString("content");
            break;
        case "insights":
            result = insights(data);
            break;
        case "faq":
            result = data.getJSONArray("reference_context").getString(0);
            break;
        case "generate":
            result = data.getString("prompt");
            break;
        case "text2sql":
            data.getString("prompt");
            JSONObject schema = new JSONObject(data.getString("schema"));
            String table = schema.keys().next();
            result = "SELECT " + String.join(", ", new java.util.TreeSet<>(schema.getJSONObject(table).keySet()))
                    + " FROM " + table;
            break;
        default:
            throw new JSONException("Unknown Zia route " + route);
        }
        String id = data.optString("id", "zia-" + Integer.toHexString(data.toString().hashCode()));
        return new JSONObject().put("data", new JSONObject().put("id", id).put("result", result));
    }

    /**
     * A summary is the content's first words (its length, when numeric); keywords are its distinct
     * words up to the limit; any other task gets the content.
     */
    private static JSONObject insights(JSONObject data) {
        String content = data.getString("content");
        String task = data.getJSONArray("tasks").getString(0);
        JSONObject constraint = data.optJSONObject("constraints", new JSONObject()).optJSONObject(task, new JSONObject());
        List<String> words = Arrays.asList(content.trim().split("\\s+"));
        Object value = content;
        if ("summary".equals(task)) {
            int length = constraint.optInt("length", words.size());
            value = String.join(" ", words.subList(0, Math.min(length, words.size())));
        } else if ("keywords".equals(task)) {
            List<String> distinct = new ArrayList<>(new LinkedHashSet<>(words));
            value = new JSONArray(distinct.subList(0, Math.min(constraint.optInt("limit", distinct.size()), distinct.size())));
        }
        return new JSONObject().put(task, value);
    }

    private static String lastUser(JSONArray messages) {
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.optString("role"))) {
                Object content = message.get("content");
                return content instanceof JSONArray ? ((JSONArray) content).getJSONObject(0).getString("text")
                        : content.toString();
            }
        }
        throw new JSONException("No user turn in messages");
    }

    private static int wordsOf(JSONArray messages) {
        int count = 0;
        for (int i = 0; i < messages.length(); i++) {
            count += words(messages.getJSONObject(i).opt("content") + "");
        }
        return count;
    }

    private static int words(String text) {
        return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    private static void error(HttpExchange exchange, int status, boolean anthropic, String type, String message)
            throws IOException {
        JSONObject error = new JSONObject().put("type", type).put("message", message);
        send(exchange, status, anthropic ? new JSONObject().put("type", "error").put("error", error)
                : new JSONObject().put("error", error.put("code", status)));
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        write(exchange, status, "application/json", body.toString());
    }

    private static void sendStream(HttpExchange exchange, String events) throws IOException {
        write(exchange, 200, "text/event-stream", events);
    }

    private static void write(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
