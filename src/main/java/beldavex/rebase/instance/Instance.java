/*
 * Holds one instance's settings, read once by load from the folder's JSON through Gson, and a run
 * state that callers move with setState and watch through listeners. The settings have no setters,
 * so nothing here writes them back to the file. getPath and getBestServerJarPath need an Instance
 * from load, since only load sets the folder.
 */
package beldavex.rebase.instance;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import beldavex.rebase.util.RebaseLogger;

/**
 * An instance is a folder. Its instance.json holds the settings below; a missing or unreadable
 * file gives the defaults. The state lives in memory only.
 */
public class Instance {

    public static final String CONFIG_FILE = "instance.json";

    public static class BackendConfig {
        public String type = "LOCAL";
    }

    /**
     * Transient, so Gson neither reads nor writes folder, state and listeners; load sets the
     * folder itself after parsing.
     */
    private transient Path folder;
    private transient volatile InstanceState state = InstanceState.STOPPED;
    /**
     * Copy-on-write lets listeners be added or removed while setState is notifying; adding one
     * listener twice keeps one entry.
     */
    private final transient Set<Consumer<InstanceState>> stateListeners = new CopyOnWriteArraySet<>();

    private String id;
    private String name;
    /**
     * Gson builds Instance through its no-argument constructor, so these values stay for any key
     * missing from the file: a file with only a name waits 5 seconds between restarts and tries at
     * most 3.
     */
    private BackendConfig backend = new BackendConfig();
    private String serverJarPath;
    private String startupScriptPath;
    private boolean localRestartOnCrash;
    private String localLifecycleMode = "client";
    private int localRestartDelaySeconds = 5;
    private int localRestartMaxAttempts = 3;
    private String minecraftVersion;
    private String loader;

    public static Instance load(Path folder) {
        Path file = folder.resolve(CONFIG_FILE);
        Instance instance = null;
        if (Files.isRegularFile(file)) {
            try {
                // An empty file parses to null instead of throwing and gets the defaults below.
                instance = new Gson().fromJson(Files.readString(file), Instance.class);
            } catch (IOException | JsonSyntaxException e) {
                RebaseLogger.log("Could not read " + file + ": " + e.getMessage());
            }
        }
        if (instance == null) instance = new Instance();
        instance.folder = folder.toAbsolutePath().normalize();
        // Kept in memory only: a folder /srv/lobby with no name in its file shows as "lobby".
        if (instance.name == null || instance.name.isBlank()) instance.name = instance.folder.getFileName().toString();
        return instance;
    }

    public String getInstanceId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return folder.toString();
    }

    public BackendConfig getBackendConfig() {
        return backend;
    }

    /**
     * The configured jar, else the first jar file in the folder, else null.
     */
    public String getBestServerJarPath() {
        if (serverJarPath != null && !serverJarPath.isBlank()) return serverJarPath;
        // Only file names are sorted as text and returned, so with forge.jar and paper.jar this
        // gives "forge.jar", relative to the folder, while a configured path is returned as
        // written.
        try (var files = Files.list(folder)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".jar")).sorted().findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    public String getBestStartupScriptPath() {
        return startupScriptPath;
    }

    public boolean isLocalRestartOnCrash() {
        return localRestartOnCrash;
    }

    public String getLocalLifecycleMode() {
        return localLifecycleMode;
    }

    public int getLocalRestartDelaySeconds() {
        return localRestartDelaySeconds;
    }

    public int getLocalRestartMaxAttempts() {
        return localRestartMaxAttempts;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public String getLoader() {
        return loader;
    }

    public InstanceState getState() {
        return state;
    }

    /**
     * Listeners hear each change, not a state set again.
     */
    public void setState(InstanceState newState) {
        // Null is ignored, and repeating the current state notifies no one.
        if (newState == null || newState == state) return;
        state = newState;
        // Listeners run on the calling thread and receive newState itself.
        stateListeners.forEach(listener -> listener.accept(newState));
    }

    public void addStateListener(Consumer<InstanceState> listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(Consumer<InstanceState> listener) {
        stateListeners.remove(listener);
    }
}
