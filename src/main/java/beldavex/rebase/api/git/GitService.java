package beldavex.rebase.api.git;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.instance.Instance;

/**
 * Hands out one GitApi per instance folder, so all git work on a folder shares its one thread.
 */
public class GitService {
    private static final Map<Path, GitApi> APIS = new ConcurrentHashMap<>();

    public static GitApi get(Instance instance) {
        return APIS.computeIfAbsent(Path.of(instance.getPath()).toAbsolutePath().normalize(), GitApi::new);
    }
}
