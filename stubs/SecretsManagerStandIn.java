// Stand-in for AWS Secrets Manager, for tests and local runs: answers GetSecretValue on localhost:4566
// from the secrets it is started with. com/amazonaws/partitions/override/endpoints.json points the SDK here.
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SecretsManagerStandIn {

    public static HttpsServer start(JsonObject secrets) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(MongoStandIn.keys(), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 4566), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Any request on any path is treated as GetSecretValue, ignoring the X-Amz-Target action
        // and any VersionId or VersionStage, which the real service acts on.
        server.createContext("/", exchange -> {
            String id = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), UTF_8))
                    .getAsJsonObject().get("SecretId").getAsString();
            JsonObject secret = secrets.getAsJsonObject(id);
            byte[] body = (secret != null ? secret.toString()
                    : "{\"__type\": \"ResourceNotFoundException\", \"message\": \"No secret " + id + "\"}").getBytes(UTF_8);
            exchange.sendResponseHeaders(secret != null ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
