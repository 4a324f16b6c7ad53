import com.i2n.MongoManager;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MongoManagerTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        LocalLambda.startStandIns();
    }

    private static Map<String, Object> properties(String dbName, String environmentInstance) {
        return new HashMap<>(Map.of("dbHost", "localhost", "dbName", dbName, "collection", "items",
                "environmentInstance", environmentInstance, "bucketName", "bucket"));
    }

    private static Object handle(Map<String, Object> properties) {
        return new MongoManager().handleRequest(Map.of("RequestType", "Create", "ResourceProperties", properties),
                LocalLambda.context());
    }

    @Test
    public void createsTheUserFromTheStringSecretOnce() {
        assertEquals("SUCCESS", handle(properties("orders", "dev")));
        assertEquals("FAILED", handle(properties("orders", "dev")));
    }

    @Test
    public void readsTheBinarySecret() {
        assertEquals("SUCCESS", handle(properties("billing", "prod")));
    }

    @Test
    public void failsWithoutASecret() {
        assertEquals("FAILED", handle(properties("stock", "test")));
    }

    @Test
    public void aMissingPropertyThrowsBeforeAnySecretIsFetched() {
        Map<String, Object> properties = properties("stock", "test");
        properties.remove("bucketName");
        assertThrows(NullPointerException.class, () -> handle(properties));
    }
}
