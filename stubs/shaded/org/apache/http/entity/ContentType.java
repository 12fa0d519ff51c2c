// Stand-in for the content type class the Talos SDK brings (not available here): only the member this project calls.
package shaded.org.apache.http.entity;

public final class ContentType {

    public static final ContentType APPLICATION_JSON = new ContentType("application/json; charset=UTF-8");

    private final String value;

    private ContentType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
