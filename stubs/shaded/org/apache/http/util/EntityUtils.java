// Stand-in for the entity helper the Talos SDK brings (not available here): reads a body as UTF-8 text.
package shaded.org.apache.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import shaded.org.apache.http.HttpEntity;

public final class EntityUtils {

    public static String toString(HttpEntity entity) throws IOException {
        try (InputStream in = entity.getContent()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
