package beldavex.rebase.resource.provider;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.cache.CacheManager;

/**
 * Modrinth-style web API (v2 routes). The base URL comes from the system property rebase.modrinth.
 * Every answer goes through the disk cache, which serves it again for MAX_AGE.
 */
public class ModrinthProvider implements IResourceProvider {
    private static final Duration MAX_AGE = Duration.ofMinutes(10);
    private static final Type PROJECTS = new TypeToken<List<OnlineResource>>() {}.getType();
    private static final Type VERSIONS = new TypeToken<List<OnlineResource.Version>>() {}.getType();

    private final CacheManager cacheManager;
    private final String baseUrl = System.getProperty("rebase.modrinth", "https://api.modrinth.com");
    private final Path cacheDir;

    public ModrinthProvider(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        this.cacheDir = cacheManager.getCacheDir().resolve(getName());
    }

    @Override
    public String getName() {
        return "modrinth";
    }

    /**
     * Fetches the user and their projects side by side. Each project is stored in the resource
     * cache, which also caches its icon.
     */
    @Override
    public CompletableFuture<Author> getAuthor(String id) {
        String user = encode(id);
        CompletableFuture<Author> author = cacheManager.getOrFetchJson(baseUrl + "/v2/user/" + user, cacheDir.resolve("user-" + user + ".json"), MAX_AGE, Author.class);
        CompletableFuture<List<OnlineResource>> projects = cacheManager.getOrFetchJson(baseUrl + "/v2/user/" + user + "/projects", cacheDir.resolve("projects-" + user + ".json"), MAX_AGE, PROJECTS);
        return author.thenCombine(projects, (found, list) -> {
            if (found == null) return null;
            found.projects = list == null ? new ArrayList<>() : list;
            found.projectCount = found.projects.size();
            for (OnlineResource project : found.projects) {
                found.totalDownloads += project.downloads;
                found.totalFollows += project.followers;
                cacheManager.put(getName(), project.id, project);
            }
            return found;
        });
    }

    /**
     * Filters on the server with the JSON array parameters game_versions and loaders.
     */
    @Override
    public CompletableFuture<List<OnlineResource.Version>> getVersions(String projectId, String gameVersion, String loader) {
        String query = (gameVersion == null ? "" : "game_versions=" + encode("[\"" + gameVersion + "\"]"))
                + (loader == null ? "" : "&loaders=" + encode("[\"" + loader + "\"]"));
        String cacheName = encode(projectId + "_" + gameVersion + "_" + loader);
        return cacheManager.getOrFetchJson(baseUrl + "/v2/project/" + encode(projectId) + "/version?" + query, cacheDir.resolve("versions-" + cacheName + ".json"), MAX_AGE, VERSIONS);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
