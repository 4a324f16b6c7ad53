// Stand-in for the AWS Lambda host, for local runs: starts the other stand-ins, then hands each event
// file named on the command line to the handler and prints its answer.
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaRuntime;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.i2n.MongoManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class LocalLambda {

    public static void main(String[] args) throws Exception {
        startStandIns();
        for (String file : args) {
            Map<String, Object> event = new Gson().fromJson(Files.readString(Path.of(file)), Map.class);
            System.out.println(new MongoManager().handleRequest(event, context()));
        }
        System.exit(0);
    }

    static void startStandIns() throws Exception {
        MongoStandIn.start("admin", "local-admin-pass");
        SecretsManagerStandIn.start(JsonParser.parseString(Files.readString(Path.of("stubs/secrets.json"))).getAsJsonObject());
    }

    static Context context() {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[]{Context.class},
                (proxy, method, args) -> method.getName().equals("getLogger") ? LambdaRuntime.getLogger() : null);
    }
}
