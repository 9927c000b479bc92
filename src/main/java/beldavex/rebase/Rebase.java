/*
 * Starts the app: the constructor creates the home folder and builds the config, the cache, the
 * session, the Modrinth provider and the managers in that order, then registers named apps that
 * each open one screen. main takes the home from the rebase.home property, or ~/.rebase under
 * user.home, and hands control to the console loop. Other code reaches the managers through the
 * static get().
 */
package beldavex.rebase;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.cache.CacheManager;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.resource.ResourceManager;
import beldavex.rebase.resource.UpdateManager;
import beldavex.rebase.resource.provider.ModrinthProvider;
import beldavex.rebase.ui.screens.account.AccountScreen;
import beldavex.rebase.ui.screens.feedback.FeedbackScreen;
import beldavex.rebase.ui.screens.git.GitControlScreen;
import beldavex.rebase.ui.screens.instance.InstanceScreen;
import beldavex.rebase.ui.screens.marketplace.MarketplaceBrowserScreen;
import beldavex.rebase.ui.screens.marketplace.MarketplaceDetailsScreen;
import beldavex.rebase.ui.screens.marketplace.MarketplaceManageScreen;
import beldavex.rebase.ui.screens.notification.InboxScreen;
import beldavex.rebase.ui.screens.resources.AuthorScreen;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.Main;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;

/**
 * The start: creates settings, cache, session and resource managers under the home dir, registers
 * the desktop apps and runs the window.
 */
public class Rebase {

    private static Rebase instance;

    private final Path home;
    private final RebaseConfigManager config;
    private final CacheManager cacheManager;
    private final ModrinthProvider resourceProvider;
    private final ResourceManager resourceManager;
    private final UpdateManager updateManager;

    public Rebase(Path home) {
        instance = this;
        this.home = home;
        try {
            // A failure here is only logged, and construction goes on.
            Files.createDirectories(home);
        } catch (IOException e) {
            log("Could not create home dir: " + e.getMessage());
        }
        config = new RebaseConfigManager(home);
        cacheManager = new CacheManager(home);
        BeldaVex.getInstance().restoreSession();
        resourceProvider = new ModrinthProvider(cacheManager);
        resourceManager = new ResourceManager(resourceProvider);
        updateManager = new UpdateManager();
        registerApps();
    }

    public static void main(String[] args) {
        // For example, with no rebase.home set and user.home at /home/u, the home is
        // /home/u/.rebase.
        new Rebase(Path.of(System.getProperty("rebase.home", System.getProperty("user.home") + "/.rebase")));
        Main.runConsole();
        // Once the console loop returns, System.exit ends the JVM even if other non-daemon threads
        // are still running.
        System.exit(0);
    }

    public static Rebase get() {
        return instance;
    }

    private void registerApps() {
        Main.registerApp("marketplace", arg -> open(new MarketplaceBrowserScreen(null)));
        Main.registerApp("marketplace-details", arg -> {
            // The argument must hold the marketplace slug and the listing slug, separated by a
            // slash. The limit of 2 keeps any further slashes in the listing part, so "main/a/b"
            // gives "main" and "a/b".
            String[] slugs = arg.split("/", 2);
            open(new MarketplaceDetailsScreen(null, slugs[0], slugs[1]));
        });
        Main.registerApp("marketplace-manage", arg -> open(new MarketplaceManageScreen(null, arg)));
        Main.registerApp("inbox", arg -> open(new InboxScreen(null)));
        Main.registerApp("git", arg -> open(new GitControlScreen(null, Instance.load(Path.of(arg)))));
        Main.registerApp("instance-details", arg -> open(new InstanceScreen(null, Instance.load(Path.of(arg)))));
        Main.registerApp("feedback", arg -> open(new FeedbackScreen(null)));
        Main.registerApp("account", arg -> open(new AccountScreen(null)));
        Main.registerApp("resource-browser", arg -> {
            // The argument is the author, then optionally an instance path, split at the first run
            // of whitespace. "alice /x/my inst" gives author "alice" and path "/x/my inst", while
            // "alice" alone leaves target null.
            String[] parts = arg.trim().split("\\s+", 2);
            Instance target = parts.length > 1 ? Instance.load(Path.of(parts[1])) : null;
            resourceProvider.getAuthor(parts[0])
                    .thenAccept(author -> ScreenManager.getInstance().execute(() ->
                            open(new AuthorScreen(null, author, resourceProvider, target, false))))
                    .exceptionally(e -> {
                        log("Could not load author " + parts[0] + ": " + e.getMessage());
                        ScreenManager.getInstance().execute(() -> new Notification("Load Failed", "Could not load author " + parts[0] + ".", Notification.Type.ERROR));
                        // Returning null ends the failure here, and the recovered future completes
                        // with null.
                        return null;
                    });
        });
    }

    private static void open(Screen screen) {
        ScreenManager.getInstance().setScreen(screen);
    }

    public void log(String message) {
        RebaseLogger.log(message);
    }

    public Path getHome() {
        return home;
    }

    public RebaseConfigManager getConfig() {
        return config;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    /**
     * The Minecraft versions installed under home/versions/&lt;id&gt;/&lt;id&gt;.json. Unreadable
     * files are skipped.
     */
    public List<GameVersion> getLocalBaseVersions() {
        List<GameVersion> versions = new ArrayList<>();
        Path dir = home.resolve("versions");
        if (!Files.isDirectory(dir)) return versions;
        try (Stream<Path> entries = Files.list(dir)) {
            // Each entry is expected to be a folder holding <name>.json, as in
            // versions/1.20.1/1.20.1.json. A plain file in versions fails to read below and is
            // skipped.
            for (Path versionDir : entries.toList()) {
                Path json = versionDir.resolve(versionDir.getFileName() + ".json");
                try {
                    GameVersion version = new Gson().fromJson(Files.readString(json), GameVersion.class);
                    // Gson returns null for an empty file, and a version without an id is dropped.
                    if (version != null && version.getId() != null) versions.add(version);
                } catch (Exception e) {
                    log("Skipping version " + versionDir.getFileName() + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // Files.list fails before the loop starts, so this path returns an empty list.
            log("Could not list versions: " + e.getMessage());
        }
        return versions;
    }
}
