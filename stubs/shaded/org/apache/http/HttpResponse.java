// Stand-in for the HTTP response class the Talos SDK brings (not available here): the body of a reply.
package shaded.org.apache.http;

public class HttpResponse {

    /**
     * Only a body; Apache's HttpResponse also carries a status line and headers.
     */
    private final HttpEntity entity;

    public HttpResponse(HttpEntity entity) {
        this.entity = entity;
    }

    public HttpEntity getEntity() {
        return entity;
    }
}
