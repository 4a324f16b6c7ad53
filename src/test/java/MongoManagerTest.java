import com.i2n.MongoManager;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MongoManagerTest {

    /**
     * Binds the fixed localhost ports 27017 and 4566 once for the whole class, and the servers are
     * never stopped.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        LocalLambda.startStandIns();
    }

    /**
     * The result is wrapped in a HashMap because Map.of is immutable and the last test removes a
     * key.
     */
    private static Map<String, Object> properties(String dbName, String environmentInstance) {
        return new HashMap<>(Map.of("dbHost", "localhost", "dbName", dbName, "collection", "items",
                "environmentInstance", environmentInstance, "bucketName", "bucket"));
    }

    private static Object handle(String requestType, Map<String, Object> properties) {
        return new MongoManager().handleRequest(Map.of("RequestType", requestType, "ResourceProperties", properties),
                LocalLambda.context());
    }

    @Test
    public void createsTheUserFromTheStringSecretOnce() {
        assertEquals("SUCCESS", handle("Create", properties("orders", "dev")));
        // Repeating an identical Create yields the FAILED status rather than an exception.
        assertEquals("FAILED", handle("Create", properties("orders", "dev")));
    }

    @Test
    public void updatesThenDropsTheUser() {
        // The Delete between the two Creates is what lets the final Create succeed again for the
        // same dbName.
        for (String requestType : new String[]{"Create", "Update", "Delete", "Create"}) {
            assertEquals("SUCCESS", handle(requestType, properties("catalog", "dev")));
        }
    }

    @Test
    public void readsTheBinarySecret() {
        assertEquals("SUCCESS", handle("Create", properties("billing", "prod")));
    }

    @Test
    public void failsWithoutASecret() {
        assertEquals("FAILED", handle("Create", properties("stock", "test")));
    }

    @Test
    public void aMissingPropertyThrowsBeforeAnySecretIsFetched() {
        Map<String, Object> properties = properties("stock", "test");
        properties.remove("bucketName");
        // Unlike a failed secret lookup, which becomes FAILED, this NullPointerException
        // propagates out of handleRequest.
        assertThrows(NullPointerException.class, () -> handle("Create", properties));
    }
}
