/*
 * Provisions a MongoDB user for a Lambda event whose RequestType and ResourceProperties name the
 * host, database and environment. handleRequest reads an account secret through getSecret and
 * parses its username and password. It logs into MongoDB with that account against the admin
 * database, then runs createUser, updateUser or dropUser for the same name in the target database.
 * Every handled outcome comes back as the string SUCCESS or FAILED, and handleError turns caught
 * exceptions into FAILED. The awsRegion field is shared by the S3 client and each Secrets Manager
 * client.
 */
package com.i2n;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.DecryptionFailureException;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;
import com.amazonaws.services.secretsmanager.model.InternalServiceErrorException;
import com.amazonaws.services.secretsmanager.model.InvalidParameterException;
import com.amazonaws.services.secretsmanager.model.InvalidRequestException;
import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class MongoManager implements RequestHandler<Map<String, Object>, Object> {

    private enum Status {
        SUCCESS, FAILED
    }

    /**
     * Declared before s3 so that s3's initializer sees the region; field initializers run in
     * textual order, and swapping them would build s3 with a null region.
     */
    private String awsRegion = "eu-west-2";
    private final AmazonS3 s3 = AmazonS3ClientBuilder.standard().withRegion(awsRegion).build();

    @Override
    public Object handleRequest(Map<String, Object> input, Context context) {
        LambdaLogger logger = context.getLogger();

        final String dbUserName;
        final String dbUserPass;

        // A missing RequestType throws NullPointerException here, outside any try, so the
        // invocation fails instead of returning FAILED.
        String requestType = input.get("RequestType").toString();
        logger.log(String.format("[INFO] RequestType is %s\n", requestType));



        //Extract properties
        Map<String, Object> resourceProps = (Map<String, Object>) input.get("ResourceProperties");
        String dbHost = resourceProps.get("dbHost").toString();
        String dbName = resourceProps.get("dbName").toString();
        String collection = resourceProps.get("collection").toString();
        String environmentInstance = resourceProps.get("environmentInstance").toString();
        String bucketName = resourceProps.get("bucketName").toString();
        logger.log(dbName);

        logger.log("[INFO] Fetching SSM Values\n");

        try {
            // The secret name is the prefix plus environmentInstance; for example, instance Dev
            // gives mongoLambdaAccountDev. The value returned is itself JSON holding username and
            // password. Only SdkClientException is caught, so a JSON parse error or a missing key
            // propagates.
            String accountSecret = getSecret("mongoLambdaAccount" + environmentInstance);
            JsonObject jsonObject = new JsonParser().parse(accountSecret).getAsJsonObject();
            dbUserName = jsonObject.get("username").getAsString();
            dbUserPass = jsonObject.get("password").getAsString();
        } catch (SdkClientException e) {
            return handleError(e, input, context);
        }

        if (dbUserName != null && dbUserPass != null) {
            logger.log("[INFO] Values fetched OK!\n");

            //Login to Mongodb using Admin Role.
            //TODO create an environment variable for Admin Role
            MongoCredential credential = MongoCredential.createCredential(dbUserName, "admin", dbUserPass.toCharArray());

            MongoClientOptions options = MongoClientOptions.builder()
                    .sslEnabled(true)
                    .build();

            // The port is fixed at 27017, and TLS comes from the options above.
            MongoClient mongoClient = new MongoClient(new ServerAddress(dbHost, 27017), credential, options);

            MongoDatabase db;

            try {
                db = mongoClient.getDatabase(dbName);
                db.getCollection(collection);


                // Create the user with the readWrite role on this database, set them again on Update, drop it on Delete
                Map <String,Object> commandArgs = new LinkedHashMap<>();
                // MongoDB reads the first key as the command name, and LinkedHashMap keeps
                // insertion order so it stays first. Delete maps to dropUser, Update to
                // updateUser, and anything else, such as Create, to createUser.
                commandArgs.put(requestType.equals("Delete") ? "dropUser" : requestType.equals("Update") ? "updateUser" : "createUser", dbUserName);
                // dropUser takes only the user name, so pwd and roles are added only for create
                // and update.
                if (!requestType.equals("Delete")) {
                    commandArgs.put("pwd", dbUserPass);
                    String[] roles = {"readWrite"};
                    commandArgs.put("roles", roles);
                }
                BasicDBObject userCommand = new BasicDBObject(commandArgs);
                // createUser fails if the user already exists in dbName. The server error is caught below and
                // reported as FAILED.
                db.runCommand(userCommand);
            } catch (Exception e) {
                return handleError(e, input, context);
            } finally {
                // Runs on success and on failure, closing the connection before either return
                // value leaves the method.
                mongoClient.close();
            }

            logger.log(String.format("[INFO] %s provisioned\n", dbHost));


            return Status.SUCCESS.toString();

        } else {
            logger.log("[ERROR] Unable to get AWS Parameters\n");
            return Status.FAILED.toString();
        }
    }

    /**
     * Sends the message to the Lambda log and the stack trace to standard error, and always yields
     * FAILED.
     */
    private String handleError(Exception e, Map<String, Object> input, Context context){
        context.getLogger().log(String.format("[ERROR] Exception - %s", e.getMessage()));
        e.printStackTrace();
        return Status.FAILED.toString();
    }

    /**
     * Builds a new client on each call and shuts it down in finally. It expects the secret payload
     * to be a JSON object with a key equal to secretName, and it returns that key's value as a
     * string.
     */
    private String getSecret(String secretName) {

        // Create a Secrets Manager client
        AWSSecretsManager client  = AWSSecretsManagerClientBuilder.standard()
                .withRegion(awsRegion)
                .build();

        String secret, decodedBinarySecret;
        GetSecretValueRequest getSecretValueRequest = new GetSecretValueRequest()
                .withSecretId(secretName);
        GetSecretValueResult getSecretValueResult = null;

        try {
            getSecretValueResult = client.getSecretValue(getSecretValueRequest);
        } catch (DecryptionFailureException | InternalServiceErrorException | InvalidParameterException | InvalidRequestException | ResourceNotFoundException e) {
            e.printStackTrace();
            // These are Secrets Manager service exceptions, which are SdkClientException
            // subclasses, so handleRequest's catch still turns them into FAILED.
            throw e;
        } finally {
            client.shutdown();
        }

        // Depending on whether the secret is a string or binary, one of these fields will be populated.
        if (getSecretValueResult.getSecretString() != null) {
            secret = getSecretValueResult.getSecretString();
            return new JsonParser().parse(secret).getAsJsonObject().get(secretName).getAsString();
        } else {
            // A binary secret is Base64-decoded, turned into a string with the platform default
            // charset, and then looked up by secretName the same way.
            decodedBinarySecret = new String(Base64.getDecoder().decode(getSecretValueResult.getSecretBinary()).array());
            return new JsonParser().parse(decodedBinarySecret).getAsJsonObject().get(secretName).getAsString();
        }
    }

}
