/*
 * Caches HTTP-fetched JSON and images on disk under the launcher's cache directory, and keeps
 * per-project OnlineResource records in a map that is loaded from and saved back to one JSON file.
 * The constructor creates the directories and loads that file before any other call. JSON and
 * image fetches go through getOrFetch, so concurrent callers for the same cache path share one
 * in-flight future. JSON files are reused until they exceed a maximum age, and image files are
 * reused for as long as they exist. Storing a resource also rewrites the whole map file and starts
 * a background download of its icon.
 */
package beldavex.rebase.cache;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

public class CacheManager {

    private final Path cacheDir;
    private final Path dataFile;
    private final Path imageCacheDir;
    private final Gson gson = new Gson();

    /**
     * In-flight fetches, keyed by "json:" or "image:" plus the cache path. An entry stays only
     * until its future completes.
     */
    private final ConcurrentHashMap<String, CompletableFuture<?>> activeFetches = new ConcurrentHashMap<>();

    /**
     * Records keyed as provider:project. put stores each record under its exact key and under its
     * trimmed, lowercased key, and the saved file keeps both forms.
     */
    private final Map<String, OnlineResource> dataCache = new ConcurrentHashMap<>();

    public CacheManager(Path launcherDir) {
        this.cacheDir = launcherDir.resolve("cache");
        this.dataFile = cacheDir.resolve("resource_data.json");
        this.imageCacheDir = cacheDir.resolve("images");
        try {
            // A failure here is only logged, and loading still runs afterwards.
            Files.createDirectories(cacheDir);
            Files.createDirectories(imageCacheDir);
        } catch (IOException e) {
            RebaseLogger.log("Failed to create cache directory: " + e.getMessage());
        }
        load();
    }

    private void load() {
        if (!Files.exists(dataFile)) return;
        try {
            String json = Files.readString(dataFile);
            java.lang.reflect.Type type = new TypeToken<Map<String, OnlineResource>>() {}.getType();
            // Gson returns null for an empty file, which leaves the map empty. Malformed JSON
            // throws before putAll, is logged, and also leaves the map empty.
            Map<String, OnlineResource> loaded = gson.fromJson(json, type);
            if (loaded != null) dataCache.putAll(loaded);
        } catch (IOException | JsonSyntaxException e) {
            RebaseLogger.log("Could not load resource data cache: " + e.getMessage());
        }
    }


    /**
     * computeIfAbsent hands a second caller with the same key the future the first caller created,
     * instead of starting another fetch. The removal is attached per caller, and the returned
     * future is that whenComplete stage. It completes only after the key is cleared and carries
     * the same result or exception. An already completed future, such as a cache hit, is removed
     * at once, so the next call runs the fetcher again.
     */
    private <T> CompletableFuture<T> getOrFetch(String key, java.util.function.Supplier<CompletableFuture<T>> fetcher) {
        @SuppressWarnings("unchecked")
        CompletableFuture<T> future = (CompletableFuture<T>) activeFetches.computeIfAbsent(key, k -> fetcher.get());
        return future.whenComplete((res, err) -> activeFetches.remove(key));
    }

    /**
     * Runs on the common pool. Null means the file is absent or could not be read, and the two
     * cases are not told apart.
     */
    public CompletableFuture<String> getCachedString(Path cachePath) {
        return CompletableFuture.supplyAsync(() -> {
            if (Files.exists(cachePath)) {
                try {
                    return Files.readString(cachePath);
                } catch (IOException e) {
                    RebaseLogger.log("Failed to read from cache " + cachePath + ": " + e.getMessage());
                }
            }
            return null;
        });
    }

    /**
     * Null covers a missing file, an unreadable file and invalid JSON alike.
     */
    public <T> CompletableFuture<T> getCachedJson(Path cachePath, java.lang.reflect.Type type) {
        return getCachedString(cachePath).thenApply(json -> {
            if (json != null) {
                try {
                    return gson.fromJson(json, type);
                } catch (JsonSyntaxException e) {
                    RebaseLogger.log("Invalid JSON in cache file " + cachePath + ": " + e.getMessage());
                }
            }
            return null;
        });
    }

    /**
     * Write errors are logged and the future still completes normally, so callers cannot detect a
     * failed write.
     */
    public CompletableFuture<Void> cacheString(Path cachePath, String content) {
        return CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(cachePath.getParent());
                Files.writeString(cachePath, content);
            } catch (IOException e) {
                RebaseLogger.log("Failed to write to cache " + cachePath + ": " + e.getMessage());
            }
        });
    }

    /**
     * A fresh file is parsed from disk. Otherwise the URL is fetched, and a non-empty body is
     * written to cachePath before it is parsed, so the result arrives only after that write. A
     * null or empty body yields null and leaves any older file untouched. A null maxAge makes any
     * existing file count as fresh.
     */
    public <T> CompletableFuture<T> getOrFetchJson(String url, Path cachePath, java.time.Duration maxAge, java.lang.reflect.Type type) {
        String key = "json:" + cachePath;
        return getOrFetch(key, () -> isCacheValid(cachePath, maxAge).thenCompose(isValid -> {
            if (isValid) {
                return getCachedJson(cachePath, type);
            } else {
                return HttpUtils.get(url).thenCompose(json -> {
                    if (json != null && !json.isEmpty()) {
                        return cacheString(cachePath, json).thenApply(v -> {
                            try {
                                return gson.fromJson(json, type);
                            } catch (JsonSyntaxException e) {
                                RebaseLogger.log("Invalid JSON from URL " + url + ": " + e.getMessage());
                                return null;
                            }
                        });
                    }
                    return CompletableFuture.<T>completedFuture(null);
                });
            }
        }));
    }

    /**
     * A cached file is decoded synchronously inside the fetcher, and a read exception falls
     * through to downloading. Downloaded bytes are written to disk first and then decoded from
     * memory. A write error fails the future, and null bytes complete it with null. ImageIO.read
     * returns null for data that no installed reader understands.
     */
    public CompletableFuture<BufferedImage> getOrFetchImage(String url, Path cachePath) {
        String key = "image:" + cachePath;
        return getOrFetch(key, () -> {
            if (Files.exists(cachePath)) {
                try (InputStream is = Files.newInputStream(cachePath)) {
                    return CompletableFuture.completedFuture(ImageIO.read(is));
                } catch (IOException e) {
                    RebaseLogger.log("Failed to read cached image " + cachePath + ": " + e.getMessage());
                }
            }
            return HttpUtils.downloadToMemory(url).thenCompose(bytes -> {
                if (bytes != null) {
                    try {
                        Files.createDirectories(cachePath.getParent());
                        Files.write(cachePath, bytes);
                        try (InputStream is = new java.io.ByteArrayInputStream(bytes)) {
                            return CompletableFuture.completedFuture(ImageIO.read(is));
                        }
                    } catch (IOException e) {
                        return CompletableFuture.<BufferedImage>failedFuture(e);
                    }
                }
                return CompletableFuture.<BufferedImage>completedFuture(null);
            });
        });
    }

    /**
     * A file is valid when it exists and its last-modified time is younger than maxAge. With
     * maxAge of one hour, a file modified ten minutes ago is valid and one modified two hours ago
     * is not. An error reading the time counts as invalid.
     */
    public CompletableFuture<Boolean> isCacheValid(Path cachePath, java.time.Duration maxAge) {
        return CompletableFuture.supplyAsync(() -> {
            if (!Files.exists(cachePath)) return false;
            if (maxAge == null) return true;
            try {
                java.time.Instant lastModified = Files.getLastModifiedTime(cachePath).toInstant();
                return java.time.Duration.between(lastModified, java.time.Instant.now()).compareTo(maxAge) < 0;
            } catch (IOException e) {
                return false;
            }
        });
    }

    public Path getCacheDir() {
        return cacheDir;
    }

    private String getKey(String providerName, String projectId) {
        return providerName + ":" + projectId;
    }

    /**
     * Null parts become empty strings. For example, (" Foo ", "Bar") gives "foo:bar" and (null,
     * "Bar") gives ":bar".
     */
    private String getNormalizedKey(String providerName, String projectId) {
        String normalizedProvider = providerName == null ? "" : providerName.trim().toLowerCase(Locale.ROOT);
        String normalizedProject = projectId == null ? "" : projectId.trim().toLowerCase(Locale.ROOT);
        return normalizedProvider + ":" + normalizedProject;
    }

    /**
     * Tries three lookups in order: the exact key, the normalized key, and then any key ending in
     * ":" plus the normalized project id, whatever its provider. After put("Foo", "Bar"),
     * get("FOO", " bar ") misses "FOO: bar " but hits "foo:bar", and get("Other", "bar") is found
     * by the suffix scan. When several providers hold the same project id, map iteration order
     * decides which record the scan returns.
     */
    public OnlineResource get(String providerName, String projectId) {
        OnlineResource direct = dataCache.get(getKey(providerName, projectId));
        if (direct != null) {
            return direct;
        }

        OnlineResource normalized = dataCache.get(getNormalizedKey(providerName, projectId));
        if (normalized != null) {
            return normalized;
        }

        // With no project id the suffix scan has nothing to match, so the lookup ends here.
        if (projectId == null) {
            return null;
        }

        String projectSuffix = ":" + projectId.trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, OnlineResource> entry : dataCache.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.toLowerCase(Locale.ROOT).endsWith(projectSuffix)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Rewrites the entire map file synchronously on the calling thread on each call. The icon
     * download starts only when iconUrl is non-empty.
     */
    public void put(String providerName, String projectId, OnlineResource resource) {
        dataCache.put(getKey(providerName, projectId), resource);
        dataCache.put(getNormalizedKey(providerName, projectId), resource);
        save();
        if (resource.iconUrl != null && !resource.iconUrl.isEmpty()) {
            cacheIcon(providerName, projectId, resource.iconUrl);
        }
    }

    /**
     * Returns early when the icon file already exists, so a changed URL does not replace it. The
     * download is started but not awaited, and its failures are logged from its future. The path
     * is built from the raw provider and project id, not from the normalized key.
     */
    public void cacheIcon(String providerName, String projectId, String iconUrl) {
        Path iconPath = getIconPath(providerName, projectId);
        if (Files.exists(iconPath)) return;

        try {
            Files.createDirectories(iconPath.getParent());
            HttpUtils.downloadFile(iconUrl, iconPath)
                    .exceptionally(e -> {
                        RebaseLogger.log("Failed to cache icon for " + providerName + ":" + projectId + ": " + e.getMessage());
                        return null;
                    });
        } catch (IOException e) {
            RebaseLogger.log("Failed to create directory for icon cache: " + e.getMessage());
        }
    }

    public Path getIconPath(String providerName, String projectId) {
        return imageCacheDir.resolve(providerName).resolve(projectId + ".png");
    }

    /**
     * Serializes the whole current map, including both key forms of each record, over the previous
     * file.
     */
    public void save() {
        try {
            String json = gson.toJson(dataCache);
            Files.writeString(dataFile, json);
        } catch (IOException e) {
            RebaseLogger.log("Could not save resource data cache: " + e.getMessage());
        }
    }

    /**
     * Only builds the path; nothing here creates the directory.
     */
    public Path getServersCacheDir() {
        return cacheDir.resolve("servers");
    }
}
