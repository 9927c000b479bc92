/*
 * Wraps a remote REST service in asynchronous Java methods. Each public method builds an
 * HttpRequest against baseUrl, sends it with the shared HttpClient, and returns a
 * CompletableFuture that resolves to a Gson-decoded model, a string, a list, or null. Except in
 * validateToken, every response first passes through handleResponse, which turns 401 into
 * session-expiration handling plus a failure and turns 429 into a failure. Each method then maps
 * the remaining status codes itself, either to null or an empty collection, or to an exception
 * carrying extractErrorMessage text. The token set by setToken is the shared state: authenticated
 * calls fail at once while it is null, whereas the public helpers attach it only when present.
 */
package beldavex.rebase.beldavex.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.BeldaVexAccount;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.beldavex.api.models.ReleaseModels;
import beldavex.rebase.beldavex.api.models.ServerModels;

/**
 * Holds one service session. The base address and token fields below are read when each request is
 * built, so changing them affects requests created afterwards; requests already built keep the
 * values they were built with.
 */
public class BeldaVexApiClient {
    /**
     * Root that every path is appended to by plain string concatenation. The paths passed in all
     * begin with a slash, so a base ending in "/" yields a double slash in every request.
     */
    private String baseUrl = "https://service.example/api";
    /**
     * Bearer token, where null means signed out. Authenticated methods test only for null, so a
     * blank token is still sent as "Bearer ". The public helpers and isUsernameAvailable skip the
     * header when the token is null or blank.
     */
    private String token;
    /**
     * One HttpClient serves every request, so connections can be reused across calls, and
     * sendAsync returns without blocking the caller.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * A single default Gson instance serializes request bodies (maps and request objects) and
     * decodes responses into model classes or into generic types described by a TypeToken.
     */
    private final Gson gson = new Gson();

    /**
     * The value is not validated here. A malformed root surfaces only when URI.create in a later
     * request method throws IllegalArgumentException, and that exception comes from the calling
     * method itself, not through its future.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Setting null signs the client out of the authenticated methods. Nothing checks the value
     * against the service; validateToken does that.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Probes the user-data endpoint without reading the body and treats only 401 and 403 as
     * invalid, so a 404, 500 or 429 resolves to true. handleResponse is skipped here, so a 401
     * yields false without triggering session-expiration handling. A network failure completes the
     * future exceptionally instead of with false.
     */
    public CompletableFuture<Boolean> validateToken() {
        if (token == null) return CompletableFuture.completedFuture(false);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/user/data"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(response -> {
                    int statusCode = response.statusCode();
                    // Any status other than 401/403 counts as a valid token
                    return statusCode != 401 && statusCode != 403;
                });
    }

    /**
     * Fetches the whole user-data store as a flat string map. Any status other than 200 that gets
     * past handleResponse resolves to an immutable empty map, so an empty result does not prove
     * the store is empty.
     */
    public CompletableFuture<java.util.Map<String, String>> getAllUserData() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/user/data"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(response -> {
                    if (response.statusCode() == 200) {
                        return gson.fromJson(response.body(),
                                new TypeToken<java.util.Map<String, String>>() {}.getType());
                    }
                    return Collections.<String, String>emptyMap();
                });
    }

    /**
     * Projects getSftpTokenResponse down to its token field. A null response (any non-200) becomes
     * a null token, and validation failures from that method pass through as a failed future.
     */
    public CompletableFuture<String> getSftpToken(String serverIdentifier) {
        return getSftpTokenResponse(serverIdentifier).thenApply(response -> response != null ? response.token : null);
    }

    public CompletableFuture<ServerModels.SftpTokenResponse> getSftpTokenResponse(String serverIdentifier) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        // A blank identifier such as "  " is rejected the same way as null, before any request is
        // built.
        if (serverIdentifier == null || serverIdentifier.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Server identifier is required"));
        }
        
        // The identifier travels in a JSON body {"server": ...} rather than in the path, so it
        // needs no URL encoding.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/sftp/token"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(java.util.Map.of("server", serverIdentifier))))
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(response -> {
                    if (response.statusCode() == 200) {
                        return gson.fromJson(response.body(),
                                ServerModels.SftpTokenResponse.class);
                    }
                    return null;
                });
    }

    /**
     * Returns the account model on 200. Any other status that handleResponse lets through, such as
     * 404 or 500, gives null.
     */
    public CompletableFuture<BeldaVexAccount> getAccount() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), BeldaVexAccount.class) : null);
    }

    /**
     * Works with or without a session. A null username resolves to false without a request, and
     * any non-200 status also gives false, so false does not tell "taken" apart from "could not
     * check".
     */
    public CompletableFuture<Boolean> isUsernameAvailable(String username) {
        if (username == null) return CompletableFuture.completedFuture(false);
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account/availability?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)))
                .GET();
        // The header is optional here, so a signed-out user can still check availability.
        if (token != null && !token.isBlank()) {
            builder.header("Authorization", "Bearer " + token);
        }
        HttpRequest request = builder.build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() != 200) return false;
                    // Gson decodes into a raw Map, so the values are Gson's default types
                    // (Boolean, Double, String, nested maps). The instanceof test below relies on
                    // that.
                    java.util.Map<String, Object> resp = gson.fromJson(r.body(), java.util.Map.class);
                    Object available = resp.get("available");
                    // "available" may arrive as a JSON boolean or as a string. A string goes
                    // through Boolean.parseBoolean, so "TRUE" becomes true. A missing field
                    // becomes the text "null" and therefore false.
                    return available instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(available));
                });
    }

    /**
     * Sends a partial update: a null argument leaves that key out of the JSON, and with both
     * arguments null the body is "{}". Returns the updated account on 200, otherwise null.
     */
    public CompletableFuture<BeldaVexAccount> updateAccount(String username, String displayName) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        // A HashMap is used because the entries are optional; Map.of would throw on a null value.
        if (username != null) body.put("username", username);
        if (displayName != null) body.put("displayName", displayName);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), BeldaVexAccount.class) : null);
    }

    /**
     * Sends the bytes as a single multipart/form-data part named "file", built by hand in memory.
     * Null or zero-length input fails before any request is made. A null filename or content type
     * falls back to "avatar.png" and "image/png".
     */
    public CompletableFuture<BeldaVexAccount> uploadAvatar(byte[] bytes, String contentType, String filename) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        if (bytes == null || bytes.length == 0) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Empty file"));
        }

        // The boundary is a fixed prefix plus the current time in milliseconds. The same string
        // must appear in the Content-Type header below, and it must not occur inside the uploaded
        // bytes.
        String boundary = "----BeldaVexBoundary" + System.currentTimeMillis();
        String lineBreak = "\r\n";
        // Part header: the delimiter line, then the Content-Disposition and Content-Type lines,
        // then an empty line (two CRLFs) that separates the part headers from the raw file bytes.
        String header = "--" + boundary + lineBreak +
                "Content-Disposition: form-data; name=\"file\"; filename=\"" + (filename != null ? filename : "avatar.png") + "\"" + lineBreak +
                "Content-Type: " + (contentType != null ? contentType : "image/png") + lineBreak + lineBreak;
        // The leading CRLF ends the file data. The "--" after the boundary marks the closing
        // delimiter, so the receiver expects no further parts.
        String footer = lineBreak + "--" + boundary + "--" + lineBreak;

        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        byte[] footerBytes = footer.getBytes(StandardCharsets.UTF_8);
        // The three pieces are copied end to end into one array. For a 150-byte header, a
        // 1000-byte image and a 40-byte footer, the array is 1190 bytes, with the image at offset
        // 150 and the footer at offset 1150.
        byte[] body = new byte[headerBytes.length + bytes.length + footerBytes.length];
        System.arraycopy(headerBytes, 0, body, 0, headerBytes.length);
        System.arraycopy(bytes, 0, body, headerBytes.length, bytes.length);
        System.arraycopy(footerBytes, 0, body, headerBytes.length + bytes.length, footerBytes.length);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account/avatar"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), BeldaVexAccount.class) : null);
    }

    /**
     * Removes the avatar and returns the account as the service reports it afterwards on 200; any
     * other status gives null.
     */
    public CompletableFuture<BeldaVexAccount> deleteAvatar() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account/avatar"))
                .header("Authorization", "Bearer " + token)
                .DELETE()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), BeldaVexAccount.class) : null);
    }

    /**
     * Completes at once with null. No request is sent and the token field is left unchanged.
     */
    public CompletableFuture<Void> logout() {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Asks the service for a sign-out address and reads a 200 body as a JSON object, returning its
     * "url" entry. A 200 without that key yields null, as does any other status.
     */
    public CompletableFuture<String> getLogoutUrl() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/auth/logout-url"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        java.util.Map<String, String> map = gson.fromJson(r.body(),
                                new TypeToken<java.util.Map<String, String>>(){}.getType());
                        return map.get("url");
                    }
                    return null;
                });
    }

    /**
     * Stores the value as the raw text/plain body under the key in the path. The response body is
     * discarded, and every status other than 401 and 429 completes normally, so a rejected write
     * is not reported.
     */
    public CompletableFuture<Void> setUserData(String key, String value) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/user/data/" + key))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "text/plain")
                .PUT(HttpRequest.BodyPublishers.ofString(value))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(response -> null);
    }

    /**
     * Returns the body text for the key on 200, with no JSON decoding; any other status gives
     * null.
     */
    public CompletableFuture<String> getUserData(String key) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/user/data/" + key))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(response -> {
                    if (response.statusCode() == 200) return response.body();
                    return null;
                });
    }

    // Feedback API Methods
    public CompletableFuture<List<FeedbackModels.Channel>> getChannels() {
        // The feedback endpoints below delegate to the generic helpers. Reads go through getList,
        // which yields an empty list on non-200. Writes go through post, put or delete, which
        // complete with null for any status that handleResponse lets through.
        return getList("/feedback/channels", new TypeToken<List<FeedbackModels.Channel>>(){});
    }

    public CompletableFuture<Void> createChannel(String name, String projectKey, String description) {
        // Map.of throws NullPointerException for a null value, so every argument must be non-null.
        // The exception is thrown by this call itself, before a future exists. The same holds for
        // every Map.of body below.
        return post("/feedback/channels", java.util.Map.of("name", name, "projectKey", projectKey, "description", description));
    }

    public CompletableFuture<List<FeedbackModels.Category>> getCategories(String channelId) {
        return getList("/feedback/channels/" + channelId + "/categories", new TypeToken<List<FeedbackModels.Category>>(){});
    }

    public CompletableFuture<Void> createCategory(String channelId, String name, String ratingLabel, List<String> ratings, List<String> statuses) {
        // Gson writes ratings and statuses as JSON arrays inside the object.
        return post("/feedback/channels/" + channelId + "/categories", java.util.Map.of(
                "name", name,
                "ratingLabel", ratingLabel,
                "ratings", ratings,
                "statuses", statuses
        ));
    }

    public CompletableFuture<List<FeedbackModels.Post>> getPosts(String categoryId) {
        return getList("/feedback/categories/" + categoryId + "/posts", new TypeToken<List<FeedbackModels.Post>>(){});
    }

    public CompletableFuture<List<FeedbackModels.Comment>> getComments(String postId) {
        return getList("/feedback/posts/" + postId + "/comments", new TypeToken<List<FeedbackModels.Comment>>(){});
    }

    public CompletableFuture<Void> createPost(String categoryId, String title, String content, String rating) {
        return post("/feedback/categories/" + categoryId + "/posts", java.util.Map.of(
                "title", title,
                "content", content,
                "rating", rating
        ));
    }

    public CompletableFuture<Void> createComment(String postId, String content) {
        return post("/feedback/posts/" + postId + "/comments", java.util.Map.of("content", content));
    }

    public CompletableFuture<Void> updatePostStatus(String postId, String status) {
        // This write uses PUT, while the other feedback writes use POST or DELETE.
        return put("/feedback/posts/" + postId + "/status", java.util.Map.of("status", status));
    }

    public CompletableFuture<Void> deletePost(String postId) {
        return delete("/feedback/posts/" + postId);
    }

    public CompletableFuture<Void> deleteComment(String commentId) {
        return delete("/feedback/comments/" + commentId);
    }

    public CompletableFuture<Void> banUser(String userId, String reason) {
        return post("/feedback/users/" + userId + "/ban", java.util.Map.of("reason", reason));
    }

    public CompletableFuture<List<FeedbackModels.Notification>> getNotifications() {
        return getList("/notifications", new TypeToken<List<FeedbackModels.Notification>>(){});
    }

    public CompletableFuture<Void> markNotificationRead(String id) {
        // Map.of() with no entries serializes to "{}", so the request still carries a JSON body.
        return post("/notifications/" + id + "/read", java.util.Map.of());
    }

    // Server Management
    public CompletableFuture<ServerModels.ServerStats> getServerResources(String serverId) {
        // The 8-second timeout bounds the whole exchange. When it elapses, the future completes
        // exceptionally with HttpTimeoutException rather than resolving to null; a non-200 status
        // gives null.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        // Short timeout so an unresponsive server doesn't hold callers for long
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/resources"))
                .header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.ServerStats.class) : null);
    }

    public CompletableFuture<ServerModels.ServerStatus> getServerStatus(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        // Same short timeout as getServerResources
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/status"))
                .header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.ServerStatus.class) : null);
    }

    /**
     * Fetches websocket connection data with the same 8-second limit as the two calls above. A
     * non-200 status gives null.
     */
    public CompletableFuture<ServerModels.WebsocketData> getServerWebsocket(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/websocket"))
                .header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.WebsocketData.class) : null);
    }

    public CompletableFuture<List<ServerModels.ClientServerView>> getServers() {
        // Because this goes through getList, a request that fails with an ordinary error status
        // shows up as an empty list, not as an error.
        return getList("/servers", new TypeToken<List<ServerModels.ClientServerView>>(){});
    }

    public CompletableFuture<Void> setServerPower(String serverId, String signal) {
        // The signal string is passed through as given; nothing here checks it against a set of
        // allowed values.
        return post("/servers/" + serverId + "/power", java.util.Map.of("signal", signal));
    }

    public CompletableFuture<Void> sendServerCommand(String serverId, String command) {
        return post("/servers/" + serverId + "/command", java.util.Map.of("command", command));
    }

    public CompletableFuture<List<ServerModels.Backup>> getBackups(String serverId) {
        return getList("/servers/" + serverId + "/backups", new TypeToken<List<ServerModels.Backup>>(){});
    }

    public CompletableFuture<List<ServerModels.Subuser>> getSubusers(String serverId) {
        return getList("/servers/" + serverId + "/users", new TypeToken<List<ServerModels.Subuser>>(){});
    }

    /**
     * Does not use getList. It allows 20 seconds and turns any non-200 into a failure carrying the
     * service's message, so an empty list here means the service really returned no allocations.
     */
    public CompletableFuture<List<ServerModels.Allocation>> getAllocations(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/allocations"))
                .header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), new TypeToken<List<ServerModels.Allocation>>(){}.getType());
                    }
                    // Thrown inside thenApply, so the future completes exceptionally with a
                    // CompletionException wrapping this RuntimeException. The text is "Ports
                    // failed: " followed by extractErrorMessage's result.
                    throw new RuntimeException("Ports failed: " + extractErrorMessage(r.body()));
                });
    }

    /**
     * Returns the permissions model on 200 and null otherwise. The path names no server.
     */
    public CompletableFuture<ServerModels.SystemPermissions> getSystemPermissions() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/system/permissions"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.SystemPermissions.class) : null);
    }

    /**
     * Both 200 and 201 count as success; any other status gives null, not an error.
     */
    public CompletableFuture<ServerModels.Subuser> createSubuser(String serverId, String email, List<String> permissions) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        // Null permissions are sent as an empty list, because Map.of rejects null.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/users"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(java.util.Map.of(
                        "email", email,
                        "permissions", permissions != null ? permissions : List.of()
                ))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 || r.statusCode() == 201 ? gson.fromJson(r.body(), ServerModels.Subuser.class) : null);
    }

    /**
     * Sends the permission list with POST to the subuser's own path. A null list is sent as an
     * empty list, so the request never leaves the field out. Only 200 returns the model.
     */
    public CompletableFuture<ServerModels.Subuser> updateSubuser(String serverId, String subuserUuid, List<String> permissions) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/users/" + subuserUuid))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(java.util.Map.of(
                        "permissions", permissions != null ? permissions : List.of()
                ))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.Subuser.class) : null);
    }

    public CompletableFuture<Void> deleteSubuser(String serverId, String subuserUuid) {
        return delete("/servers/" + serverId + "/users/" + subuserUuid);
    }

    public CompletableFuture<ServerModels.Allocation> createAllocation(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        // The body is the literal "{}" because the caller chooses no fields for the new
        // allocation.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/allocations"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}"))
                .build();
        // 200 and 201 count as created. Any other status resolves to null.
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 || r.statusCode() == 201 ? gson.fromJson(r.body(), ServerModels.Allocation.class) : null);
    }

    public CompletableFuture<ServerModels.Allocation> updateAllocation(String serverId, Integer allocationId, String notes, boolean primary) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        // A null note is sent as "" because Map.of rejects nulls. primary is boxed to Boolean and
        // written as a JSON boolean.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/allocations/" + allocationId))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(java.util.Map.of(
                        "notes", notes == null ? "" : notes,
                        "primary", primary
                ))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.Allocation.class) : null);
    }

    public CompletableFuture<Void> deleteAllocation(String serverId, Integer allocationId) {
        return delete("/servers/" + serverId + "/allocations/" + allocationId);
    }

    public CompletableFuture<List<ServerModels.BeldaVexUserInfo>> searchUsers(String query) {
        // query must be non-null, or URLEncoder.encode throws NullPointerException synchronously.
        // Spaces are encoded as "+", which query strings read as spaces.
        return getList("/users/search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8), new TypeToken<List<ServerModels.BeldaVexUserInfo>>(){});
    }

    public CompletableFuture<ServerModels.Backup> createBackup(String serverId, String name, List<String> ignored, boolean locked) {
        // The request object is filled in before the token check, so with a null token it is
        // simply discarded. A 200 or 201 decodes the backup; any other status fails with "Backup
        // failed: " plus the service's reason.
        ServerModels.CreateBackupRequest req = new ServerModels.CreateBackupRequest();
        req.name = name;
        req.ignored = ignored;
        req.isLocked = locked;
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/backups"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(req)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 201 || r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.Backup.class);
                    }
                    throw new RuntimeException("Backup failed: " + extractErrorMessage(r.body()));
                });
    }

    /**
     * Picks a readable reason out of an error body. A null or blank body gives "No response from
     * server". A JSON object yields its non-blank "message", otherwise its non-blank "error".
     * Anything else returns the body unchanged. For {"error":"Disk full","message":""} the result
     * is "Disk full".
     */
    private String extractErrorMessage(String body) {
        if (body == null || body.isBlank()) return "No response from server";
        try {
            java.util.Map<String, Object> map = gson.fromJson(body, new TypeToken<java.util.Map<String, Object>>(){}.getType());
            Object message = map.get("message");
            if (message != null && !message.toString().isBlank()) return message.toString();
            Object error = map.get("error");
            if (error != null && !error.toString().isBlank()) return error.toString();
        } catch (Exception ignored) {}
        return body;
    }

    public CompletableFuture<Void> deleteBackup(String serverId, String backupUuid) {
        return delete("/servers/" + serverId + "/backups/" + backupUuid);
    }

    public CompletableFuture<Void> restoreBackup(String serverId, String backupUuid, boolean truncate) {
        // truncate is boxed and written as a JSON boolean. As with every post call, the outcome is
        // not reported back.
        return post("/servers/" + serverId + "/backups/" + backupUuid + "/restore", java.util.Map.of("truncate", truncate));
    }

    /**
     * Posts an empty JSON object to the backup's lock path and returns the backup as reported on
     * 200, null otherwise. No desired lock state is sent, so the resulting state is decided by the
     * service.
     */
    public CompletableFuture<ServerModels.Backup> toggleBackupLock(String serverId, String backupUuid) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/backups/" + backupUuid + "/lock"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}"))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.Backup.class) : null);
    }

    /**
     * Reads the {"url": ...} object the same way getLogoutUrl does. A 200 without "url" and every
     * other status give null.
     */
    public CompletableFuture<String> getBackupDownloadUrl(String serverId, String backupUuid) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/backups/" + backupUuid + "/download"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        java.util.Map<String, String> map = gson.fromJson(r.body(), new TypeToken<java.util.Map<String, String>>(){}.getType());
                        return map.get("url");
                    }
                    return null;
                });
    }

    // Settings & Configuration Management
    public CompletableFuture<java.util.Map<String, Object>> getServerStartupConfig(String serverId) {
        // Returns the configuration as a generic map. Gson decodes JSON numbers in such maps as
        // Double, so a value of 8 arrives as 8.0. A non-200 status gives an immutable empty map.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/config"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), new TypeToken<java.util.Map<String, Object>>(){}.getType());
                    }
                    return Collections.<String, Object>emptyMap();
                });
    }

    public CompletableFuture<Void> updateServerStartupVariable(String serverId, String key, String value) {
        // Key and value travel in a PUT body, and both must be non-null because of Map.of.
        return put("/servers/" + serverId + "/config/variable", java.util.Map.of(
                "key", key,
                "value", value
        ));
    }

    public CompletableFuture<Void> updateServerDockerImage(String serverId, String dockerImage) {
        return post("/servers/" + serverId + "/docker-image", java.util.Map.of("docker_image", dockerImage));
    }

    public CompletableFuture<Void> renameServer(String serverId, String newName) {
        return post("/servers/" + serverId + "/rename", java.util.Map.of("name", newName));
    }

    public CompletableFuture<Void> reinstallServer(String serverId) {
        // Sends an empty "{}" body and completes with null once the service answers with anything
        // other than 401 or 429. Completion therefore does not mean the reinstall finished.
        return post("/servers/" + serverId + "/reinstall", java.util.Map.of());
    }

    public CompletableFuture<Void> installModpack(String serverId, String provider, String projectId,
                                                 String versionId, String downloadUrl,
                                                 String minecraftVersion, String software,
                                                 String modpackResolutionId) {
        // A HashMap<String, String> lets provider, projectId, versionId and downloadUrl be sent
        // even when null, which Map.of would reject. minecraftVersion and software are left out
        // when null, and modpackResolutionId is also left out when blank.
        java.util.Map<String, String> body = new java.util.HashMap<>();
        body.put("provider", provider);
        body.put("projectId", projectId);
        body.put("versionId", versionId);
        body.put("downloadUrl", downloadUrl);
        if (minecraftVersion != null) {
            body.put("minecraftVersion", minecraftVersion);
        }
        if (software != null) {
            body.put("software", software);
        }
        if (modpackResolutionId != null && !modpackResolutionId.isBlank()) {
            body.put("modpackResolutionId", modpackResolutionId);
        }
        return post("/servers/" + serverId + "/modpack/install", body);
    }

    public CompletableFuture<ServerModels.ModpackPreflightResponse> preflightModpackInstall(
            String provider,
            String projectId,
            String versionId,
            String fileId,
            String downloadUrl,
            String minecraftVersion,
            String software) {
        // Same body shape as installModpack plus an optional fileId, built before the token check.
        java.util.Map<String, String> body = new java.util.HashMap<>();
        body.put("provider", provider);
        body.put("projectId", projectId);
        body.put("versionId", versionId);
        if (fileId != null) {
            body.put("fileId", fileId);
        }
        body.put("downloadUrl", downloadUrl);
        if (minecraftVersion != null) {
            body.put("minecraftVersion", minecraftVersion);
        }
        if (software != null) {
            body.put("software", software);
        }
        if (token == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/modpacks/preflight"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    // Success means exactly 200. Any other status fails with a fixed message that
                    // does not include the service's reason.
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.ModpackPreflightResponse.class);
                    }
                    throw new RuntimeException("Failed To Resolve Downloads");
                });
    }

    // File Management
    public CompletableFuture<Void> pullFile(String serverId, String url, String directory, String filename) {
        // url, directory and filename must all be non-null for Map.of. The call completes with
        // null as soon as the request is answered, whatever happens to the pulled file afterwards.
        return post("/servers/" + serverId + "/files/pull", java.util.Map.of(
                "url", url,
                "directory", directory,
                "filename", filename
        ));
    }

    public CompletableFuture<Void> decompressFile(String serverId, String root, String file) {
        return post("/servers/" + serverId + "/files/decompress", java.util.Map.of("root", root, "file", file));
    }

    public CompletableFuture<Void> deleteFiles(String serverId, String root, List<String> files) {
        // files is written as a JSON array next to root. Both must be non-null.
        return post("/servers/" + serverId + "/files/delete", java.util.Map.of("root", root, "files", files));
    }

    public CompletableFuture<List<ServerModels.PteroFileObjectAttributes>> listFiles(String serverId, String directory) {
        // directory must be non-null for URLEncoder. A value like "/data/my dir" is sent as
        // "%2Fdata%2Fmy+dir", which is valid in a query string.
        return getList("/servers/" + serverId + "/files/list?directory=" + URLEncoder.encode(directory, StandardCharsets.UTF_8),
                new TypeToken<List<ServerModels.PteroFileObjectAttributes>>(){});
    }

    /**
     * Returns the file's raw text on 200 and null otherwise. The path goes into the query string,
     * so it is URL-encoded.
     */
    public CompletableFuture<String> getFileContent(String serverId, String path) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/files/content?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? r.body() : null);
    }

    /**
     * Reads the {"url": ...} object from a 200 body and returns the address for the file; any
     * other status gives null.
     */
    public CompletableFuture<String> getFileDownloadUrl(String serverId, String path) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/files/download?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        java.util.Map<String, String> map = gson.fromJson(r.body(), new TypeToken<java.util.Map<String, String>>() {}.getType());
                        return map.get("url");
                    }
                    return null;
                });
    }

    /**
     * Decodes the configuration on 200; any other status gives null.
     */
    public CompletableFuture<ServerModels.ReSyncConfig> getReSyncConfig(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/resync/config"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.ReSyncConfig.class) : null);
    }

    public CompletableFuture<String> getReSyncApiKey(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/resync/api-key"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        // The raw Map decode is assigned unchecked to a string map, and the
                        // "apiKey" entry is returned. A missing key gives null.
                        java.util.Map<String, String> map = gson.fromJson(r.body(), java.util.Map.class);
                        return map.get("apiKey");
                    }
                    return null;
                });
    }

    /**
     * A non-success status does not fail the future. It resolves to a result with success false
     * and message "ProvisionFailed", so callers must check success rather than rely on exceptional
     * completion. Only 401 and 429 still fail, through handleResponse.
     */
    public CompletableFuture<ServerModels.ReSyncProvisionResult> provisionReSync(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/resync/provision"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}"))
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() != 200 && r.statusCode() != 201) {
                        ServerModels.ReSyncProvisionResult result = new ServerModels.ReSyncProvisionResult();
                        result.success = false;
                        result.message = "ProvisionFailed";
                        return result;
                    }
                    return gson.fromJson(r.body(), ServerModels.ReSyncProvisionResult.class);
                });
    }

    /**
     * Sends content as the entire text/plain body, with the path URL-encoded into the query
     * string. The response body is discarded, so a rejected write completes normally unless the
     * status is 401 or 429.
     */
    public CompletableFuture<Void> writeFile(String serverId, String path, String content) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/files/write?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString(content))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(r -> null);
    }

    public CompletableFuture<Void> renameFiles(String serverId, String root, List<ServerModels.PteroFileRenameItem> files) {
        // Each rename item is a model object that Gson serializes field by field into the "files"
        // array.
        return post("/servers/" + serverId + "/files/rename", java.util.Map.of("root", root, "files", files));
    }

    public CompletableFuture<Void> copyFile(String serverId, String location) {
        return post("/servers/" + serverId + "/files/copy", java.util.Map.of("location", location));
    }

    public CompletableFuture<Void> createFolder(String serverId, String root, String name) {
        return post("/servers/" + serverId + "/files/create-folder", java.util.Map.of("root", root, "name", name));
    }

    public CompletableFuture<Void> chmodFiles(String serverId, String root, List<ServerModels.PteroFileChmodItem> files) {
        // Each chmod item is serialized field by field, like the rename items above.
        return post("/servers/" + serverId + "/files/chmod", java.util.Map.of("root", root, "files", files));
    }

    public CompletableFuture<Void> compressFiles(String serverId, String root, List<String> files) {
        return post("/servers/" + serverId + "/files/compress", java.util.Map.of("root", root, "files", files));
    }

    // Billing
    public CompletableFuture<List<ServerModels.Plan>> getPlans() {
        // Plans go through getList, so listing them needs a session, and an error status shows up
        // as an empty list.
        return getList("/plans", new TypeToken<List<ServerModels.Plan>>(){});
    }

    public CompletableFuture<List<MarketplaceModels.Marketplace>> getMarketplaces() {
        // A public read: it works signed out and attaches the token when one is set.
        return getPublicList("/marketplaces", new TypeToken<List<MarketplaceModels.Marketplace>>(){});
    }

    public CompletableFuture<List<ReleaseModels.Release>> getReSyncReleases() {
        return getPublicList("/releases/resync", new TypeToken<List<ReleaseModels.Release>>(){});
    }

    public CompletableFuture<MarketplaceModels.Marketplace> getMarketplace(String marketplaceSlug) {
        // encodePath is used instead of plain URLEncoder because the slug is a path segment, where
        // a space must become %20, not "+".
        return getPublicObject("/marketplaces/" + encodePath(marketplaceSlug), MarketplaceModels.Marketplace.class);
    }

    public CompletableFuture<MarketplaceModels.PageResponse<MarketplaceModels.Listing>> browseMarketplaceListings(
            String marketplaceSlug,
            String type,
            String query,
            int page,
            int size) {
        // Builds the query by hand. page and size are always present. A blank type or "ALL" in any
        // case means no type filter, and a blank query adds no q parameter. For slug "my shop",
        // type "mod", query "fast boat", page 0 and size 20 the path is
        // "/marketplaces/my%20shop/listings?page=0&size=20&type=mod&q=fast+boat".
        String path = "/marketplaces/" + encodePath(marketplaceSlug) + "/listings?page=" + page + "&size=" + size;
        if (type != null && !type.isBlank() && !"ALL".equalsIgnoreCase(type)) {
            path += "&type=" + URLEncoder.encode(type, StandardCharsets.UTF_8);
        }
        if (query != null && !query.isBlank()) {
            path += "&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
        }
        // The anonymous TypeToken keeps the generic PageResponse<Listing> type available to Gson
        // at runtime, which a plain Class object cannot do.
        return getPublicObject(path, new TypeToken<MarketplaceModels.PageResponse<MarketplaceModels.Listing>>(){});
    }

    public CompletableFuture<MarketplaceModels.PageResponse<MarketplaceModels.Listing>> browseMarketplaceControlListings(
            String marketplaceSlug,
            String status,
            String type,
            String query,
            int page,
            int size) {
        // The control variant applies the same filter rules plus status. It goes through
        // getObject, so signed out it fails with IllegalStateException, and a non-200 gives null.
        String path = "/marketplaces/" + encodePath(marketplaceSlug) + "/control/listings?page=" + page + "&size=" + size;
        if (status != null && !status.isBlank() && !"ALL".equalsIgnoreCase(status)) {
            path += "&status=" + URLEncoder.encode(status, StandardCharsets.UTF_8);
        }
        if (type != null && !type.isBlank() && !"ALL".equalsIgnoreCase(type)) {
            path += "&type=" + URLEncoder.encode(type, StandardCharsets.UTF_8);
        }
        if (query != null && !query.isBlank()) {
            path += "&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
        }
        return getObject(path, new TypeToken<MarketplaceModels.PageResponse<MarketplaceModels.Listing>>(){});
    }

    public CompletableFuture<MarketplaceModels.Listing> getMarketplaceListing(String marketplaceSlug, String listingSlug) {
        return getPublicObject("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug), MarketplaceModels.Listing.class);
    }

    public CompletableFuture<MarketplaceModels.Listing> getMarketplaceControlListing(String marketplaceSlug, String listingSlug) {
        return getObject("/marketplaces/" + encodePath(marketplaceSlug) + "/control/listings/" + encodePath(listingSlug), MarketplaceModels.Listing.class);
    }

    public CompletableFuture<List<MarketplaceModels.ListingMedia>> getMarketplaceListingMedia(String marketplaceSlug, String listingSlug) {
        return getPublicList("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/media",
                new TypeToken<List<MarketplaceModels.ListingMedia>>(){});
    }

    /**
     * Checks run before any I/O: no token, or a path that is not a regular file, fails at once. A
     * null project or category becomes "marketplace", a null or blank visibility becomes "PUBLIC",
     * and a blank name is left out of the query.
     */
    public CompletableFuture<MarketplaceModels.MediaAsset> uploadMedia(String projectId, String category, String name, String visibility, java.nio.file.Path filePath) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        if (filePath == null || !java.nio.file.Files.isRegularFile(filePath)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("File is required"));
        }
        String path = "/media?project_id=" + URLEncoder.encode(projectId == null ? "marketplace" : projectId, StandardCharsets.UTF_8)
                + "&category=" + URLEncoder.encode(category == null ? "marketplace" : category, StandardCharsets.UTF_8)
                + "&visibility=" + URLEncoder.encode(visibility == null || visibility.isBlank() ? "PUBLIC" : visibility, StandardCharsets.UTF_8);
        if (name != null && !name.isBlank()) {
            path += "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        }
        // A copy is needed because path is reassigned above, and a lambda can only capture
        // effectively final locals.
        String finalPath = path;
        // The file is read inside supplyAsync on the default async pool, so the caller's thread
        // does not wait on disk I/O. A read error becomes a RuntimeException that fails the
        // returned future. thenCompose flattens the send future into the result.
        return CompletableFuture.supplyAsync(() -> buildMediaMultipart(filePath))
                .thenCompose(body -> {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(baseUrl + finalPath))
                            .header("Authorization", "Bearer " + token)
                            .header("Content-Type", "multipart/form-data; boundary=" + body.boundary())
                            .POST(HttpRequest.BodyPublishers.ofByteArray(body.bytes()))
                            .build();
                    return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                            .thenApply(this::handleResponse)
                            .thenApply(r -> {
                                // Any 2xx counts as success here, a wider test than the exact-200
                                // checks used elsewhere.
                                if (r.statusCode() >= 200 && r.statusCode() < 300) {
                                    return gson.fromJson(r.body(), MarketplaceModels.MediaAsset.class);
                                }
                                throw new RuntimeException("Media upload failed: " + extractErrorMessage(r.body()));
                            });
                });
    }

    public CompletableFuture<MarketplaceModels.ListingMedia> addMarketplaceListingMedia(
            String marketplaceSlug,
            String listingSlug,
            String mediaAssetId,
            String kind,
            int sortOrder) {
        // A null or blank kind defaults to "IMAGE". mediaAssetId must be non-null because of
        // Map.of, and sortOrder is boxed to Integer. A non-2xx status fails with "Media attach
        // failed: " plus the service's reason.
        return postObjectRequired("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/media",
                java.util.Map.of("mediaAssetId", mediaAssetId, "kind", kind == null || kind.isBlank() ? "IMAGE" : kind, "sortOrder", sortOrder),
                MarketplaceModels.ListingMedia.class,
                "Media attach failed");
    }

    /**
     * Only builds the address string from baseUrl; no request is made and the token is not part of
     * it. A null or blank id gives null.
     */
    public String getMediaDownloadUrl(String mediaAssetId) {
        if (mediaAssetId == null || mediaAssetId.isBlank()) return null;
        return baseUrl + "/media/" + encodePath(mediaAssetId) + "/download";
    }

    public CompletableFuture<List<MarketplaceModels.Version>> getMarketplaceVersions(String marketplaceSlug, String listingSlug) {
        return getPublicList("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/versions",
                new TypeToken<List<MarketplaceModels.Version>>(){});
    }

    public CompletableFuture<List<MarketplaceModels.Version>> getMarketplaceControlVersions(String marketplaceSlug, String listingSlug) {
        return getList("/marketplaces/" + encodePath(marketplaceSlug) + "/control/listings/" + encodePath(listingSlug) + "/versions",
                new TypeToken<List<MarketplaceModels.Version>>(){});
    }

    public CompletableFuture<MarketplaceModels.Version> getLatestMarketplaceVersion(String marketplaceSlug, String listingSlug, String channel, String platform) {
        // A null channel becomes "stable" and a null platform becomes "universal". Blank strings
        // are sent as they are, unlike in the multipart builder, which also replaces blanks.
        String path = "/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug)
                + "/versions/latest?channel=" + URLEncoder.encode(channel == null ? "stable" : channel, StandardCharsets.UTF_8)
                + "&platform=" + URLEncoder.encode(platform == null ? "universal" : platform, StandardCharsets.UTF_8);
        return getPublicObject(path, MarketplaceModels.Version.class);
    }

    public CompletableFuture<String> getMarketplaceVersionLink(String marketplaceSlug, String listingSlug, String versionId) {
        // Builds the link path and passes it to the private overload of the same name, which reads
        // the "url" entry from a public GET.
        return getMarketplaceVersionLink("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug)
                + "/versions/" + encodePath(versionId) + "/link");
    }

    public CompletableFuture<String> getLatestMarketplaceVersionLink(String marketplaceSlug, String listingSlug, String channel, String platform) {
        String path = "/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug)
                + "/versions/latest/link?channel=" + URLEncoder.encode(channel == null ? "stable" : channel, StandardCharsets.UTF_8)
                + "&platform=" + URLEncoder.encode(platform == null ? "universal" : platform, StandardCharsets.UTF_8);
        return getMarketplaceVersionLink(path);
    }

    public CompletableFuture<MarketplaceModels.ListingUserState> getMarketplaceUserState(String marketplaceSlug, String listingSlug) {
        // Signed out, this resolves to a new empty state object instead of failing. With a token
        // it goes through getObject, and a non-200 gives null.
        if (token == null) return CompletableFuture.completedFuture(new MarketplaceModels.ListingUserState());
        return getObject("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/me",
                MarketplaceModels.ListingUserState.class);
    }

    public CompletableFuture<MarketplaceModels.ReactionState> likeMarketplaceListing(String marketplaceSlug, String listingSlug, boolean enabled) {
        // The enabled flag is sent explicitly in the body; the method does not read the current
        // state first. A non-2xx status gives null.
        return postObject("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/like",
                java.util.Map.of("enabled", enabled),
                MarketplaceModels.ReactionState.class);
    }

    public CompletableFuture<MarketplaceModels.ReactionState> followMarketplaceListing(String marketplaceSlug, String listingSlug, boolean enabled) {
        return postObject("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/follow",
                java.util.Map.of("enabled", enabled),
                MarketplaceModels.ReactionState.class);
    }

    public CompletableFuture<MarketplaceModels.Listing> createMarketplaceListing(String marketplaceSlug, MarketplaceModels.ListingRequest listing) {
        // Gson serializes the ListingRequest object directly. A failure raises "Listing create
        // failed: " plus the service's reason instead of resolving to null.
        return postObjectRequired("/marketplaces/" + encodePath(marketplaceSlug) + "/listings",
                listing,
                MarketplaceModels.Listing.class,
                "Listing create failed");
    }

    public CompletableFuture<MarketplaceModels.Listing> updateMarketplaceListing(String marketplaceSlug, String listingSlug, MarketplaceModels.ListingRequest listing) {
        // patchObject resolves to null on non-2xx, and this stage turns that null into an
        // exception. A 2xx whose body decodes to null, such as an empty body, is treated the same
        // way.
        return patchObject("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug),
                listing,
                MarketplaceModels.Listing.class)
                .thenApply(updated -> {
                    if (updated == null) throw new RuntimeException("Listing update failed");
                    return updated;
                });
    }

    public CompletableFuture<MarketplaceModels.Listing> submitMarketplaceListing(String marketplaceSlug, String listingSlug) {
        return postObjectRequired("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/submit",
                java.util.Map.of(),
                MarketplaceModels.Listing.class,
                "Listing submit failed");
    }

    public CompletableFuture<MarketplaceModels.Version> createMarketplaceVersion(String marketplaceSlug, String listingSlug, String version, String channel, String platform, String releaseId, String changelog, String compatibilityJson, String metadataJson) {
        // Convenience overload with no artifact file. It passes a null path, so the multipart body
        // holds only form fields.
        return createMarketplaceVersion(marketplaceSlug, listingSlug, version, channel, platform, releaseId, changelog, compatibilityJson, metadataJson, null);
    }

    public CompletableFuture<MarketplaceModels.Version> createMarketplaceVersion(String marketplaceSlug, String listingSlug, String version, String channel, String platform, String releaseId, String changelog, String compatibilityJson, String metadataJson, java.nio.file.Path filePath) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        // The token is checked now but read again inside thenCompose when the request is built.
        // The whole multipart body, including the file, is assembled in memory off the caller's
        // thread before sending.
        return CompletableFuture.supplyAsync(() -> buildMarketplaceVersionMultipart(version, channel, platform, releaseId, changelog, compatibilityJson, metadataJson, filePath))
                .thenCompose(body -> {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(baseUrl + "/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/versions"))
                            .header("Authorization", "Bearer " + token)
                            .header("Content-Type", "multipart/form-data; boundary=" + body.boundary())
                            .POST(HttpRequest.BodyPublishers.ofByteArray(body.bytes()))
                            .build();
                    return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                            .thenApply(this::handleResponse)
                            .thenApply(r -> {
                                if (r.statusCode() >= 200 && r.statusCode() < 300) {
                                    return gson.fromJson(r.body(), MarketplaceModels.Version.class);
                                }
                                throw new RuntimeException("Version create failed: " + extractErrorMessage(r.body()));
                            });
                });
    }

    public CompletableFuture<MarketplaceModels.Listing> reviewMarketplaceListing(String marketplaceSlug, String listingSlug, String status, String note) {
        // Unlike updateMarketplaceListing, a failed review resolves to null instead of throwing. A
        // null note is sent as "", and status must be non-null.
        return patchObject("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/review",
                java.util.Map.of("status", status, "note", note == null ? "" : note),
                MarketplaceModels.Listing.class);
    }

    public CompletableFuture<MarketplaceModels.Version> submitMarketplaceVersion(String marketplaceSlug, String listingSlug, String versionId) {
        // Empty body; a non-2xx status fails with "Version submit failed: " plus the service's
        // reason.
        return postObjectRequired("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/versions/" + encodePath(versionId) + "/submit",
                java.util.Map.of(),
                MarketplaceModels.Version.class,
                "Version submit failed");
    }

    public CompletableFuture<MarketplaceModels.Version> reviewMarketplaceVersion(String marketplaceSlug, String listingSlug, String versionId, String status, String note) {
        // Same rules as reviewMarketplaceListing, applied to a single version; a failure gives
        // null.
        return patchObject("/marketplaces/" + encodePath(marketplaceSlug) + "/listings/" + encodePath(listingSlug) + "/versions/" + encodePath(versionId) + "/review",
                java.util.Map.of("status", status, "note", note == null ? "" : note),
                MarketplaceModels.Version.class);
    }

    public CompletableFuture<MarketplaceModels.ManifestValidationResult> validateMarketplaceManifest(String type, String compatibilityJson, String metadataJson) {
        // A HashMap allows any of the three inputs to be null without a NullPointerException. The
        // request goes through postPublicObject, so it works signed out and gives null on non-2xx.
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        body.put("type", type);
        body.put("compatibilityJson", compatibilityJson);
        body.put("metadataJson", metadataJson);
        return postPublicObject("/marketplaces/manifest/validate", body, MarketplaceModels.ManifestValidationResult.class);
    }

    public CompletableFuture<MarketplaceModels.Report> reportMarketplaceTarget(String targetType, String targetId, String reason, String details) {
        // A null details becomes "". targetType, targetId and reason must be non-null. A non-2xx
        // status gives null.
        return postObject("/marketplaces/reports",
                java.util.Map.of("targetType", targetType, "targetId", targetId, "reason", reason, "details", details == null ? "" : details),
                MarketplaceModels.Report.class);
    }

    public CompletableFuture<List<java.util.Map<String, Object>>> getPendingModpackInstalls() {
        // The items are untyped maps, so JSON numbers inside them arrive as Double.
        return getList("/billing/pending-modpack-installs", new TypeToken<List<java.util.Map<String, Object>>>(){});
    }

    public CompletableFuture<List<ServerModels.ReProxyDomain>> listReProxyDomains() {
        return getList("/reproxy/domains", new TypeToken<List<ServerModels.ReProxyDomain>>() {});
    }

    public CompletableFuture<ServerModels.ReProxySummary> getReProxySummary() {
        // A non-200 status fails with "ReProxy summary failed: " plus the service's reason,
        // instead of giving null.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/summary"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.ReProxySummary.class);
                    }
                    throw new RuntimeException("ReProxy summary failed: " + extractErrorMessage(r.body()));
                });
    }

    public CompletableFuture<ServerModels.ReProxyDomain> createReProxyDomain(String subdomain) {
        // Both 200 and 201 return the new domain, and any other status fails with the service's
        // reason. subdomain must be non-null because of Map.of.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/domains"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(java.util.Map.of("subdomain", subdomain))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200 || r.statusCode() == 201) {
                        return gson.fromJson(r.body(), ServerModels.ReProxyDomain.class);
                    }
                    throw new RuntimeException("Domain failed: " + extractErrorMessage(r.body()));
                });
    }

    public CompletableFuture<ServerModels.ReProxyStartTunnelResponse> startReProxyTunnel(String domainId, int localPort, String protocol) {
        // localPort is boxed and written as a JSON number, and domainId and protocol must be
        // non-null. Only 200 succeeds; any other status fails with the service's reason.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/tunnels/start"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(java.util.Map.of("domainId", domainId, "localPort", localPort, "protocol", protocol))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.ReProxyStartTunnelResponse.class);
                    }
                    throw new RuntimeException("ReProxy failed: " + extractErrorMessage(r.body()));
                });
    }

    public CompletableFuture<Void> stopReProxyTunnel(String tunnelId) {
        return post("/reproxy/tunnels/" + tunnelId + "/stop", java.util.Map.of());
    }

    public CompletableFuture<Void> deleteReProxyDomain(String domainId) {
        // Uses a string body handler rather than the delete helper, which discards the body, so
        // extractErrorMessage has text to read. Both 200 and 204 count as success, and any other
        // status fails.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/domains/" + domainId))
                .header("Authorization", "Bearer " + token)
                .DELETE()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenAccept(r -> {
                    if (r.statusCode() != 204 && r.statusCode() != 200) {
                        throw new RuntimeException("Delete failed: " + extractErrorMessage(r.body()));
                    }
                });
    }

    public CompletableFuture<List<ServerModels.ReProxyTunnel>> listReProxyTunnels() {
        return getList("/reproxy/tunnels", new TypeToken<List<ServerModels.ReProxyTunnel>>() {});
    }

    public CompletableFuture<ServerModels.ReProxyTunnel> getReProxyTunnel(String tunnelId) {
        // Returns the tunnel on 200; any other status gives null.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/tunnels/" + tunnelId))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.ReProxyTunnel.class) : null);
    }

    public CompletableFuture<String> createCheckoutSession(String serverName, String planName, Integer eggId, java.util.Map<String, String> environment, java.util.Map<String, String> fileConfigs, String subdomain) {
        // Shortest entry point of the checkout chain. It passes null for the pending install, and
        // through the next overloads null for the image and the custom plan, then keeps only the
        // url field of the response.
        return createCheckoutSessionDetails(serverName, planName, eggId, environment, fileConfigs, null, subdomain)
                .thenApply(resp -> resp.url);
    }

    public CompletableFuture<ServerModels.CheckoutResponse> createCheckoutSessionDetails(String serverName, String planName, Integer eggId, java.util.Map<String, String> environment, java.util.Map<String, String> fileConfigs, java.util.Map<String, Object> pendingModpackInstall, String subdomain) {
        // Each overload adds one parameter and forwards to the next with null for it, ending at
        // the nine-argument version that does the work.
        return createCheckoutSessionDetails(serverName, planName, eggId, environment, fileConfigs, pendingModpackInstall, subdomain, null);
    }

    public CompletableFuture<ServerModels.CheckoutResponse> createCheckoutSessionDetails(String serverName, String planName, Integer eggId, java.util.Map<String, String> environment, java.util.Map<String, String> fileConfigs, java.util.Map<String, Object> pendingModpackInstall, String subdomain, String javaDockerImage) {
        return createCheckoutSessionDetails(serverName, planName, eggId, environment, fileConfigs, pendingModpackInstall, subdomain, javaDockerImage, null);
    }

    public CompletableFuture<ServerModels.CheckoutResponse> createCheckoutSessionDetails(String serverName, String planName, Integer eggId, java.util.Map<String, String> environment, java.util.Map<String, String> fileConfigs, java.util.Map<String, Object> pendingModpackInstall, String subdomain, String javaDockerImage, ServerModels.CustomPlanRequest customPlan) {
        // The body is built before the token check. serverName, plan, eggId and environment are
        // always put, even when null. The other keys are added only when present or non-blank, and
        // from customPlan only memoryMb is sent, under "customMemoryMb".
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        body.put("serverName", serverName);
        body.put("plan", planName);
        body.put("eggId", eggId);
        body.put("environment", environment);
        if (fileConfigs != null) body.put("fileConfigs", fileConfigs);
        if (pendingModpackInstall != null) body.put("pendingModpackInstall", pendingModpackInstall);
        if (subdomain != null && !subdomain.isBlank()) body.put("subdomain", subdomain);
        if (javaDockerImage != null && !javaDockerImage.isBlank()) body.put("javaDockerImage", javaDockerImage);
        if (customPlan != null) body.put("customMemoryMb", customPlan.memoryMb);
        
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/billing/checkout"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
                
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.CheckoutResponse.class);
                    }
                    // The error text is the raw body, not passed through extractErrorMessage, so a
                    // JSON error object appears verbatim in the message.
                    throw new RuntimeException("Checkout failed: " + r.body());
                });
    }

    /**
     * Shared by both link methods: a public GET, decoded into a string map, returning "url". A
     * null map, which is what a non-200 status gives, yields null.
     */
    private CompletableFuture<String> getMarketplaceVersionLink(String path) {
        return getPublicObject(path, new TypeToken<java.util.Map<String, String>>(){})
                .thenApply(map -> map != null ? map.get("url") : null);
    }

    private MultipartBody buildMarketplaceVersionMultipart(
            String version,
            String channel,
            String platform,
            String releaseId,
            String changelog,
            String compatibilityJson,
            String metadataJson,
            java.nio.file.Path filePath) {
        // Fields are written in a fixed order. channel and platform default to "stable" and
        // "universal" when null or blank, the optional text fields are left out only when null,
        // and the file part comes last when the path is a regular file. A missing file is skipped
        // without an error. Checked exceptions are rethrown unchecked so this can run inside
        // supplyAsync.
        try {
            // Boundary built from the millisecond timestamp. The caller reads it back through
            // MultipartBody.boundary() for the Content-Type header, so both always match.
            String boundary = "----BeldaVexMarketplaceBoundary" + System.currentTimeMillis();
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            appendMultipartField(output, boundary, "version", version);
            appendMultipartField(output, boundary, "channel", channel == null || channel.isBlank() ? "stable" : channel);
            appendMultipartField(output, boundary, "platform", platform == null || platform.isBlank() ? "universal" : platform);
            if (releaseId != null && !releaseId.isBlank()) {
                appendMultipartField(output, boundary, "release_id", releaseId);
            }
            if (changelog != null) {
                appendMultipartField(output, boundary, "changelog", changelog);
            }
            if (compatibilityJson != null) {
                appendMultipartField(output, boundary, "compatibility_json", compatibilityJson);
            }
            if (metadataJson != null) {
                appendMultipartField(output, boundary, "metadata_json", metadataJson);
            }
            if (filePath != null && java.nio.file.Files.isRegularFile(filePath)) {
                appendMultipartFile(output, boundary, filePath);
            }
            // Closing delimiter: the trailing "--" tells the receiver that the last part has
            // ended.
            output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return new MultipartBody(boundary, output.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the single-part body for uploadMedia. probeContentType may return null when the type
     * is unknown, and appendMultipartFile then falls back to application/octet-stream.
     */
    private MultipartBody buildMediaMultipart(java.nio.file.Path filePath) {
        try {
            String boundary = "----BeldaVexMediaBoundary" + System.currentTimeMillis();
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            appendMultipartFile(output, boundary, filePath, java.nio.file.Files.probeContentType(filePath));
            output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return new MultipartBody(boundary, output.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void appendMultipartField(java.io.ByteArrayOutputStream body, String boundary, String name, String value) throws java.io.IOException {
        // One text part: the delimiter, a Content-Disposition line with the field name, a blank
        // line, the value (null becomes empty), and a CRLF that ends the part before the next
        // delimiter.
        String field = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n";
        body.write(field.getBytes(StandardCharsets.UTF_8));
    }

    private void appendMultipartFile(java.io.ByteArrayOutputStream body, String boundary, java.nio.file.Path filePath) throws java.io.IOException {
        // Overload for parts whose type is not known; such parts are always labelled
        // application/octet-stream.
        appendMultipartFile(body, boundary, filePath, "application/octet-stream");
    }

    private void appendMultipartFile(java.io.ByteArrayOutputStream body, String boundary, java.nio.file.Path filePath, String contentType) throws java.io.IOException {
        // The part's filename is the last path element, so "/tmp/pack.zip" is sent as "pack.zip".
        String filename = filePath.getFileName().toString();
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: " + (contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType) + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // readAllBytes loads the whole file into memory, so the body is the file size plus the
        // part headers and delimiters.
        body.write(java.nio.file.Files.readAllBytes(filePath));
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pairs the bytes with the boundary used to build them, so the request header can be set from
     * the same value.
     */
    private record MultipartBody(String boundary, byte[] bytes) {}

    private String encodePath(String value) {
        // URLEncoder does form encoding and writes spaces as "+", which a path segment would read
        // literally, so "+" is replaced with "%20". A literal plus is already encoded as %2B, so
        // only spaces change: "a b+c" becomes "a%20b%2Bc". Slashes become %2F, so a value cannot
        // add path levels, and null gives an empty segment.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private <T> CompletableFuture<T> getPublicObject(String path, Class<T> type) {
        // Wraps the Class in TypeToken.get and delegates, so there is one implementation for
        // simple and generic types.
        return getPublicObject(path, TypeToken.get(type));
    }

    private <T> CompletableFuture<T> getObject(String path, Class<T> type) {
        // Same Class-to-TypeToken delegation for the authenticated GET.
        return getObject(path, TypeToken.get(type));
    }

    private <T> CompletableFuture<T> getPublicObject(String path, TypeToken<T> type) {
        // Public GET with no token check. The header is added only for a non-blank token, and a
        // non-200 status gives null. A 401 still passes through handleResponse, so even a public
        // read can trigger session-expiration handling.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .GET();
        if (token != null && !token.isBlank()) {
            builder.header("Authorization", "Bearer " + token);
        }
        HttpRequest request = builder.build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), type.getType()) : null);
    }

    private <T> CompletableFuture<List<T>> getPublicList(String path, TypeToken<List<T>> type) {
        // Public list variant. A non-200 status gives an immutable empty list, so callers never
        // receive null from the status check.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .GET();
        if (token != null && !token.isBlank()) {
            builder.header("Authorization", "Bearer " + token);
        }
        HttpRequest request = builder.build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), type.getType()) : Collections.emptyList());
    }

    private <T> CompletableFuture<T> getObject(String path, TypeToken<T> type) {
        // Authenticated GET: fails at once when signed out and resolves to null on non-200.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), type.getType()) : null);
    }

    private <T> CompletableFuture<T> postObject(String path, Object body, Class<T> type) {
        // Any 2xx decodes into type, and other statuses resolve to null. A 2xx with an empty body,
        // such as a 204, decodes to null as well.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() >= 200 && r.statusCode() < 300 ? gson.fromJson(r.body(), type) : null);
    }

    private <T> CompletableFuture<T> postObjectRequired(String path, Object body, Class<T> type, String failureMessage) {
        // Like postObject, but a non-2xx fails the future with failureMessage plus the service's
        // reason. For "Version submit failed" and a body {"message":"Not ready"} the error text is
        // "Version submit failed: Not ready".
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() >= 200 && r.statusCode() < 300) {
                        return gson.fromJson(r.body(), type);
                    }
                    throw new RuntimeException(failureMessage + ": " + extractErrorMessage(r.body()));
                });
    }

    private <T> CompletableFuture<T> postPublicObject(String path, Object body, Class<T> type) {
        // Like postObject but usable signed out: the header is added only for a non-blank token.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
        if (token != null && !token.isBlank()) {
            builder.header("Authorization", "Bearer " + token);
        }
        return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() >= 200 && r.statusCode() < 300 ? gson.fromJson(r.body(), type) : null);
    }

    private <T> CompletableFuture<T> patchObject(String path, Object body, Class<T> type) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        // HttpRequest.Builder has no PATCH shortcut, so the method name is passed to method().
        // Status handling is the same as in postObject.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() >= 200 && r.statusCode() < 300 ? gson.fromJson(r.body(), type) : null);
    }

    // Utility methods for list requests
    private <T> CompletableFuture<List<T>> getList(String path, TypeToken<List<T>> type) {
        // Authenticated list GET. A non-200 status yields an immutable empty list instead of a
        // failure, so an empty result can also mean an error status.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), type.getType()) : Collections.emptyList());
    }

    private CompletableFuture<Void> post(String path, Object body) {
        // POST that returns nothing: the response body is discarded, and every status other than
        // 401 and 429 completes with null. Callers that need rejections reported use the typed
        // helpers above.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(r -> null);
    }

    private CompletableFuture<Void> put(String path, Object body) {
        // PUT counterpart of post, with the same status handling.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(r -> null);
    }

    private CompletableFuture<Void> delete(String path) {
        // DELETE counterpart of post: no request body, same status handling.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .DELETE()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(r -> null);
    }

    /**
     * First stage of most response chains. A 401 calls handleSessionExpiration on
     * BeldaVex.getInstance() and then fails the future with "Session Expired". A 429 fails with
     * "Rate Limit Exceeded". Both are thrown inside thenApply, so callers get them wrapped in
     * CompletionException. Every other status, including other 4xx and 5xx codes, is returned for
     * the caller's own check.
     */
    private <T> HttpResponse<T> handleResponse(HttpResponse<T> response) {
        if (response.statusCode() == 401) {
            BeldaVex.getInstance().handleSessionExpiration();
            throw new RuntimeException("Session Expired");
        }
        if (response.statusCode() == 429) {
            throw new RuntimeException("Rate Limit Exceeded");
        }
        return response;
    }
}
