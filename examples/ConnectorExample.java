/*
 * Command-line driver that initializes the connector once, then makes five calls and prints each
 * JSON reply indented by two spaces. Through one openai connector it checks the token, then sends
 * a chat, a summary that asks for emojis, and an image request for two variations. Through an
 * anthropic connector it sends one more summary. Every call reuses the same token object, so both
 * vendors get the same access token. It needs two arguments, a server URL and an access token.
 */
import com.zoho.platformai.ai.connector.AIClientConnector;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the connector against a server at the given URL (the stand-in): validate a token, then a chat,
 * a summary and an image with openai, and a summary with anthropic.
 */
public class ConnectorExample {

    public static void main(String[] args) throws Exception {
        HashMap<String, String> extraConfig = new HashMap<>();
        // With fewer than two arguments the array access throws ArrayIndexOutOfBoundsException
        // before any call is made. "/v1" is appended to the first argument to form base_url.
        extraConfig.put("base_url", args[0] + "/v1");
        AIClientConnector.initialize(".", extraConfig, List.of("EMAIL", "PHONE"));
        JSONObject token = new JSONObject().put("access_token", args[1]);

        AIClientConnector openai = new AIClientConnector("openai");
        System.out.println(openai.validateToken(token).toString(2));
        System.out.println(openai.generate(token, new JSONObject().put("category", "chat")
                .put("content", "Write to jane@example.com about the launch")).toString(2));
        System.out.println(openai.generate(token, new JSONObject().put("category", "summary")
                .put("content", "The launch moved to May.").put("includes", new JSONArray().put("emojis"))).toString(2));
        System.out.println(openai.generate(token, new JSONObject().put("category", "image")
                .put("content", "a rocket at dawn").put("variations", 2)).toString(2));

        AIClientConnector anthropic = new AIClientConnector("anthropic");
        System.out.println(anthropic.generate(token, new JSONObject().put("category", "summary")
                .put("content", "The launch moved to May.")).toString(2));
    }
}
