/*
 * Scans each ResourceType folder and joins every file with its entry in the index, then asks the
 * provider, once per recorded project, for versions matching the instance's game version and
 * loader. The lookups run together and change the listed objects in place. readIndex, writeIndex
 * and key are package-level, and key fixes the one index key format that scanning and writing
 * share.
 */
package beldavex.rebase.resource;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.util.RebaseLogger;

/**
 * Lists the resources installed in an instance and looks up their updates.
 */
public class ResourceManager {
    /**
     * The record of downloaded files in the instance folder: "folder/file name" to the
     * resource with its project and version ids.
     */
    public static final String INDEX_FILE = "resources.json";
    /**
     * The TypeToken keeps the generic map type, so Gson builds InstanceResource values instead of
     * plain maps.
     */
    private static final Type INDEX_TYPE = new TypeToken<Map<String, InstanceResource>>() {}.getType();
    /**
     * Gson instances are thread-safe, so one is shared by the async listing and by writers.
     */
    private static final Gson GSON = new Gson();

    private final IResourceProvider provider;

    public ResourceManager(IResourceProvider provider) {
        this.provider = provider;
    }

    /**
     * Every file in the instance's resource folders. Files with a recorded project get
     * availableUpdate when the provider's newest version for the instance is another one. A
     * failed update lookup leaves that resource without an update.
     */
    public CompletableFuture<List<InstanceResource>> getResources(Instance instance) {
        // The scan runs on the common pool; allOf waits for every lookup, and the list returned is
        // the scanned one with availableUpdate filled in.
        return CompletableFuture.supplyAsync(() -> listInstalled(instance)).thenCompose(resources -> CompletableFuture.allOf(resources.stream()
                .filter(resource -> resource.projectId != null)
                .map(resource -> provider.getVersions(resource.projectId, instance.getMinecraftVersion(), resource.type.loaderFor(instance)).thenAccept(versions -> {
                    // The first version is taken as the newest; a null versionId never equals it,
                    // so a project without a recorded version always gets an update.
                    if (versions != null && !versions.isEmpty() && !versions.getFirst().id.equals(resource.versionId)) resource.availableUpdate = versions.getFirst();
                }).exceptionally(e -> {
                    RebaseLogger.log("Could not look up updates for " + resource.fileName + ": " + e.getMessage());
                    // Returning null turns one failed lookup into a normal completion, so allOf
                    // still completes and the other resources are returned.
                    return null;
                }))
                .toArray(CompletableFuture[]::new)).thenApply(v -> resources));
    }

    private List<InstanceResource> listInstalled(Instance instance) {
        Map<String, InstanceResource> index = readIndex(instance);
        List<InstanceResource> resources = new ArrayList<>();
        // Enum order groups the result: mods, then plugins, datapacks, resourcepacks and shaders,
        // each sorted by path.
        for (ResourceType type : ResourceType.values()) {
            Path folder = Path.of(instance.getPath(), type.getFolder());
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> files = Files.list(folder)) {
                // Subfolders are not listed, only regular files.
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    String name = file.getFileName().toString();
                    // A found index entry is the object returned and its type and name are
                    // overwritten from disk; an unknown file gets a fresh resource without ids.
                    InstanceResource resource = index.getOrDefault(key(type, name), new InstanceResource());
                    resource.type = type;
                    resource.fileName = name;
                    resources.add(resource);
                }
            } catch (IOException e) {
                RebaseLogger.log("Could not list " + folder + ": " + e.getMessage());
            }
        }
        return resources;
    }

    /**
     * DATAPACK and "x.zip" give "world/datapacks/x.zip".
     */
    static String key(ResourceType type, String fileName) {
        return type.getFolder() + "/" + fileName;
    }

    /**
     * A missing or unreadable index gives an empty map.
     */
    static Map<String, InstanceResource> readIndex(Instance instance) {
        Path file = Path.of(instance.getPath(), INDEX_FILE);
        // A fresh HashMap each time, so a caller can add entries and pass it to writeIndex.
        if (!Files.isRegularFile(file)) return new HashMap<>();
        try {
            Map<String, InstanceResource> index = GSON.fromJson(Files.readString(file), INDEX_TYPE);
            return index == null ? new HashMap<>() : index;
        } catch (IOException | JsonSyntaxException e) {
            RebaseLogger.log("Could not read " + file + ": " + e.getMessage());
            return new HashMap<>();
        }
    }

    static void writeIndex(Instance instance, Map<String, InstanceResource> index) throws IOException {
        // Replaces the whole file with the given map, so callers should pass the full index from
        // readIndex with their changes.
        Files.writeString(Path.of(instance.getPath(), INDEX_FILE), GSON.toJson(index));
    }
}
