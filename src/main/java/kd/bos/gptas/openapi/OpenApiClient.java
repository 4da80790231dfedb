/*
 * Calls an HTTP JSON API with POST requests and attaches an access token, fetching a new one from
 * a token endpoint when AccessTokenManager has none for the configured credential map. The Builder
 * reads timeouts, pool size, host and credentials from a classpath properties file as soon as it
 * is created. Setters then override single values, and build() passes everything to a private
 * constructor that creates one OkHttpClient, reused for every call. requestPost resolves the token
 * first, then sends the body to host plus path and turns the reply into a JsonObject, throwing on
 * a non-200 status or a nonzero errorCode.
 */
package kd.bos.gptas.openapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.gptas.autoact.exception.ChatException;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OpenApiClient {
    private static final Gson GSON = new Gson();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    private static final String DEFAULT_CONFIG_FILE = "openapi.properties";
    /**
     * The defaults are strings because they serve as Properties.getProperty fallbacks before
     * parsing. All except the idle-connection count are milliseconds, since the constructor
     * applies them with TimeUnit.MILLISECONDS.
     */
    private static final String DEFAULT_READ_TIMEOUT = "200000";
    private static final String DEFAULT_CONNECT_TIMEOUT = "20000";
    private static final String DEFAULT_MAX_IDLE_CONNECTIONS = "20";
    private static final String DEFAULT_KEEP_ALIVE_DURATION = "600000";
    private static final String DEFAULT_LANGUAGE = "zh_CN";

    private final long readTimeout;
    private final long connectTimeout;
    private final int maxIdleConnections;
    private final long keepAliveDuration;
    /**
     * Credential fields sent to the token endpoint. The client keeps the same map instance it was
     * given by the Builder, and this map is also what AccessTokenManager is queried with.
     */
    private final Map<String, Object> data;
    private final String host;
    private final String tokenPath;
    private final OkHttpClient httpClient;

    private OpenApiClient(Builder builder) {
        this.readTimeout = builder.readTimeout;
        this.connectTimeout = builder.connectTimeout;
        this.maxIdleConnections = builder.maxIdleConnections;
        this.keepAliveDuration = builder.keepAliveDuration;
        this.data = builder.data;
        this.host = builder.host;
        this.tokenPath = builder.tokenPath;
        // There is one OkHttpClient per OpenApiClient, so every request and token fetch from this
        // instance shares the same timeouts and connection pool.
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(maxIdleConnections, keepAliveDuration, TimeUnit.MILLISECONDS))
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The token is fetched before the try block, so a token failure propagates as an exception. An
     * IOException during this call, or while reading the body, is instead returned as a JSON
     * object with errorCode IO_EXCEPTION and is not thrown.
     */
    public JsonObject requestPost(String path, String message) {
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, message);
        Request request = new Request.Builder()
                .url(url(host, path))
                .post(requestBody)
                .header("access_token", getAccessToken())
                .header("Content-Type", "application/json")
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            return handleResponse(response);
        } catch (IOException e) {
            return handleIOException(e);
        }
    }

    private String url(String host, String path) {
        if (!host.endsWith("/")) {
            host += "/";
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return host + path;
    }

    private JsonObject handleResponse(Response response) throws IOException {
        // Any status other than exactly 200, including other 2xx codes, is reported as an
        // OpenApiException carrying the status text and code.
        if (response.code() != 200) {
            throw new OpenApiException(response.message(), String.valueOf(response.code()));
        }

        JsonObject responseJson = GSON.fromJson(response.body().string(), JsonObject.class);
        // A missing errorCode counts as success, the same as "0". Only a present, different code
        // raises OpenApiException with the server's message.
        String errorCode = Optional.ofNullable(responseJson.get("errorCode"))
                .map(JsonElement::getAsString)
                .orElse(null);

        if (errorCode != null && !errorCode.equals("0")) {
            String message = Optional.ofNullable(responseJson.get("message"))
                    .map(JsonElement::getAsString)
                    .orElse(null);
            throw new OpenApiException(message, errorCode);
        }

        return responseJson;
    }

    private JsonObject handleIOException(IOException e) {
        JsonObject errorJson = new JsonObject();
        errorJson.addProperty("errorCode", "IO_EXCEPTION");
        errorJson.addProperty("message", e.getMessage());
        return errorJson;
    }

    /**
     * Returns the cached token when one exists; otherwise it posts the credentials to tokenPath
     * and caches the new token.
     */
    private String getAccessToken() {
        String accessToken = AccessTokenManager.getAccessToken(data);
        if (accessToken != null) {
            return accessToken;
        }

        // Copies data so that the per-request nonce and timestamp never end up in the shared
        // credential map.
        Map<String, Object> requestData = new HashMap<>(data);
        requestData.put("nonce", UUID.randomUUID().toString());
        // Each fetch gets a fresh random nonce and a timestamp formatted as year-month-day
        // hour:minute:second in the JVM's default time zone.
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String timestamp = now.format(formatter);
        requestData.put("timestamp", timestamp);

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, GSON.toJson(requestData));
        Request request = new Request.Builder()
                .url(tokenPath)
                .post(requestBody)
                .header("Content-Type", "application/json")
                .build();

        // Failure here is judged only by the body's errorCode and raises ChatException rather than
        // OpenApiException. An IOException is wrapped in OpenApiException.
        try (Response response = httpClient.newCall(request).execute()) {
            JsonObject responseJson = GSON.fromJson(response.body().string(), JsonObject.class);
            String errorCode = Optional.ofNullable(responseJson.get("errorCode"))
                    .map(JsonElement::getAsString)
                    .orElse(null);

            if (errorCode != null && !errorCode.equals("0")) {
                String message = Optional.ofNullable(responseJson.get("message"))
                        .map(JsonElement::getAsString)
                        .orElse(null);
                throw new ChatException(errorCode + ": " + message);
            }

            JsonObject resultData = responseJson.getAsJsonObject("data");
            long expiredTime = resultData.get("expires_in").getAsLong();
            accessToken = resultData.get("access_token").getAsString();

            // The expiry is stored as an absolute epoch-millisecond time: expires_in is added
            // unchanged to System.currentTimeMillis(), and Math.abs turns a negative value into a
            // future time.
            AccessTokenManager.setAccessToken(data, accessToken, System.currentTimeMillis() + Math.abs(expiredTime));
            return accessToken;
        } catch (IOException e) {
            throw new OpenApiException("Failed to get access token from " + tokenPath, e);
        }
    }

    /**
     * Every Builder starts from the default properties file, so build() works with no setter calls
     * as long as that file is on the classpath.
     */
    public static class Builder {
        private String configFile = DEFAULT_CONFIG_FILE;
        private long readTimeout;
        private long connectTimeout;
        private int maxIdleConnections;
        private long keepAliveDuration;
        private String host;
        private String tokenPath;
        private Map<String, Object> data;

        public Builder() {
            loadProperties();
        }

        /**
         * Reloading replaces every field, including host and data, so values set by earlier setter
         * calls are lost; call this before the other setters.
         */
        public Builder configFile(String configFile) {
            this.configFile = configFile;
            loadProperties();
            return this;
        }

        public Builder readTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder connectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder maxIdleConnections(int maxIdleConnections) {
            this.maxIdleConnections = maxIdleConnections;
            return this;
        }

        public Builder keepAliveDuration(long keepAliveDuration) {
            this.keepAliveDuration = keepAliveDuration;
            return this;
        }

        /**
         * Also rederives tokenPath from the new host, so the token endpoint always follows the
         * host that was set last.
         */
        public Builder host(String host) {
            this.host = host;
            this.tokenPath = host + "/kapi/oauth2/getToken";
            return this;
        }

        /**
         * Replaces the whole credential map. The client stores this same instance, so later
         * changes to it reach token requests.
         */
        public Builder data(Map<String, Object> data) {
            this.data = data;
            return this;
        }

        public OpenApiClient build() {
            return new OpenApiClient(this);
        }

        /**
         * Reads configFile through OpenApiClient's class loader, and a read failure becomes a
         * RuntimeException. Numeric keys fall back to the defaults above before parsing, so a
         * non-numeric value throws NumberFormatException.
         */
        private void loadProperties() {
            Properties props = new Properties();
            try (InputStream in = OpenApiClient.class.getClassLoader()
                    .getResourceAsStream(configFile)) {
                props.load(in);
            } catch (IOException e) {
                throw new RuntimeException("Failed to load config file: " + configFile, e);
            }

            this.readTimeout = Long.parseLong(props.getProperty(
                    "openapi.readTimeout", DEFAULT_READ_TIMEOUT));
            this.connectTimeout = Long.parseLong(props.getProperty(
                    "openapi.connectTimeout", DEFAULT_CONNECT_TIMEOUT));
            this.maxIdleConnections = Integer.parseInt(props.getProperty(
                    "openapi.maxIdleConnections", DEFAULT_MAX_IDLE_CONNECTIONS));
            this.keepAliveDuration = Long.parseLong(props.getProperty(
                    "openapi.keepAliveDuration", DEFAULT_KEEP_ALIVE_DURATION));

            this.host = props.getProperty("openapi.host");
            this.tokenPath = this.host + "/kapi/oauth2/getToken";

            // Builds a fresh credential map on each load. Missing keys are stored as null values,
            // except language, which defaults to zh_CN.
            this.data = new HashMap<>();
            this.data.put("username", props.getProperty("openapi.data.username"));
            this.data.put("client_id", props.getProperty("openapi.data.clientId"));
            this.data.put("client_secret", props.getProperty("openapi.data.clientSecret"));
            this.data.put("accountId", props.getProperty("openapi.data.accountId"));
            this.data.put("language", props.getProperty("openapi.data.language", DEFAULT_LANGUAGE));
        }
    }

    // Getters
    public long getReadTimeout() { return readTimeout; }
    public long getConnectTimeout() { return connectTimeout; }
    public int getMaxIdleConnections() { return maxIdleConnections; }
    public long getKeepAliveDuration() { return keepAliveDuration; }
    /**
     * Returns the live credential map, not a copy.
     */
    public Map<String, Object> getData() { return data; }
    public String getTokenPath() { return tokenPath; }
}
