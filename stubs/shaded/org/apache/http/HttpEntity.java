// Stand-in for the HTTP entity class the Talos SDK brings (not available here): a body's bytes.
package shaded.org.apache.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HttpEntity {

    private final byte[] content;

    public HttpEntity(byte[] content) {
        this.content = content;
    }

    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }
}
