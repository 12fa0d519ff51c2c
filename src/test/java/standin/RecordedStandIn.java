/*
 * Collects every request that VendorStandInServer logs at FINE into one static list, shared by all
 * servers in the JVM, so tests can read the path and body of the most recent call. The capture is
 * wired when this class is first loaded, which start() guarantees before any server it returns
 * handles a request.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Starts the vendor stand-in on a free port and keeps each request it logs, so a test can see what the
 * vendor received.
 */
public final class RecordedStandIn {

    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Kept in a static field because java.util.logging may discard a logger nobody references, and
     * that would lose the level and handler set here.
     */
    private static final Logger LOG = Logger.getLogger(VendorStandInServer.class.getName());

    static {
        LOG.setLevel(Level.FINE);
        LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.FINE) {
                    REQUESTS.add(record.getParameters()[0] + " " + record.getParameters()[1]);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static VendorStandInServer start(List<String> models) throws IOException {
        return new VendorStandInServer(0, List.of("key-1"), models);
    }

    /**
     * The body of the last request, which must have gone to the given path.
     */
    public static JSONObject lastRequest(String path) {
        // Reads only the newest entry, so a call must be checked before another request reaches
        // any server.
        String last = REQUESTS.get(REQUESTS.size() - 1);
        assertTrue(last.startsWith(path + " "), last);
        return new JSONObject(last.substring(path.length() + 1));
    }
}
