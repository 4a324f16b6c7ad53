// Stand-in for a MongoDB server, for tests and local runs: mongo-java-server in memory on localhost:27017,
// plus TLS, the SCRAM-SHA-1 login of the admin it is started with, and the user commands.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MongoStandIn extends MemoryBackend {

    private final byte[] salt = new SecureRandom().generateSeed(16);
    private final byte[] serverKey;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<Channel, String> conversations = new ConcurrentHashMap<>();

    private MongoStandIn(String adminUser, String adminPassword) throws GeneralSecurityException {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((adminUser + ":mongo:" + adminPassword).getBytes(UTF_8));
        char[] password = String.format("%032x", new BigInteger(1, md5)).toCharArray();
        byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password, salt, 4096, 160)).getEncoded();
        serverKey = hmac(salted, "Server Key");
    }

    public static MongoServer start(String adminUser, String adminPassword) throws Exception {
        KeyStore keys = keys();
        MongoServer server = new MongoServer(new MongoStandIn(adminUser, adminPassword));
        server.enableSsl((PrivateKey) keys.getKey("localhost", "changeit".toCharArray()), null,
                (X509Certificate) keys.getCertificate("localhost"));
        server.bind("localhost", 27017);
        return server;
    }

    static KeyStore keys() throws Exception {
        return KeyStore.getInstance(new File("stubs/localhost.p12"), "changeit".toCharArray());
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        switch (command) {
            case "createUser":
                String user = query.get("createUser") + "@" + databaseName;
                if (users.putIfAbsent(user, (String) query.get("pwd")) != null) {
                    throw new MongoServerError(51003, "User \"" + user + "\" already exists");
                }
                return new Document("ok", 1.0);
            case "updateUser":
            case "dropUser":
                // dropUser gives no pwd, and the null drops the user
                users.computeIfPresent(query.get(command) + "@" + databaseName, (name, pwd) -> (String) query.get("pwd"));
                return new Document("ok", 1.0);
            case "saslStart":
                // client-first "n,,n=<user>,r=<nonce>"
                String clientFirst = payload(query).substring(3);
                String serverFirst = clientFirst.substring(clientFirst.indexOf(",r=") + 1) + UUID.randomUUID()
                        + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=4096";
                conversations.put(channel, clientFirst + "," + serverFirst);
                return reply(serverFirst, false);
            case "saslContinue":
                // client-final "c=biws,r=<nonce>,p=<proof>"; the driver checks the signature
                String clientFinal = payload(query);
                String authMessage = conversations.remove(channel) + "," + clientFinal.substring(0, clientFinal.indexOf(",p="));
                // The client proof is never checked, so any user name and password log in, and the
                // server signature is always built from the admin's key, whereas real MongoDB
                // rejects a wrong proof.
                return reply("v=" + Base64.getEncoder().encodeToString(hmac(serverKey, authMessage)), true);
            default:
                return super.handleCommand(channel, databaseName, command, query);
        }
    }

    private static String payload(Document query) {
        return new String(((BinData) query.get("payload")).getData(), UTF_8);
    }

    private static Document reply(String payload, boolean done) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(UTF_8))).append("ok", 1.0);
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(key, "HmacSHA1"));
            return hmac.doFinal(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
