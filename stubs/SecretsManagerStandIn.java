// Stand-in for AWS Secrets Manager, for local runs and tests only: an HTTPS server on localhost:4566
// that answers GetSecretValue from the secrets it is started with. The SDK is pointed at it by
// com/amazonaws/partitions/override/endpoints.json beside this file.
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
        server.createContext("/", exchange -> {
            String id = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), UTF_8))
                    .getAsJsonObject().get("SecretId").getAsString();
            JsonObject answer = new JsonObject();
            if (secrets.has(id)) {
                answer = secrets.getAsJsonObject(id).deepCopy();
                answer.addProperty("Name", id);
            } else {
                answer.addProperty("__type", "ResourceNotFoundException");
                answer.addProperty("message", "Secrets Manager can't find the specified secret " + id);
            }
            byte[] body = answer.toString().getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
            exchange.sendResponseHeaders(secrets.has(id) ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
