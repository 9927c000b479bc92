// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous GET requests. A status outside 2xx fails the future.
 */
public class HttpUtils {
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    public static CompletableFuture<String> get(String url) {
        return downloadToMemory(url).thenApply(bytes -> new String(bytes, StandardCharsets.UTF_8));
    }

    public static CompletableFuture<byte[]> downloadToMemory(String url) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) throw new IllegalStateException("HTTP " + response.statusCode() + " for " + url);
            return response.body();
        });
    }

    /** Writes the body to target, creating its parent directories. */
    public static CompletableFuture<Path> downloadFile(String url, Path target) {
        return downloadToMemory(url).thenApply(bytes -> {
            try {
                if (target.getParent() != null) Files.createDirectories(target.getParent());
                return Files.write(target, bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
