/*
 * Holds the application's shared settings as string entries in the inherited properties object.
 * Each getter falls back to a default, and each setter writes a string form. Most setters only
 * change memory, so a caller must call save to persist them; the Minecraft-assets setters and the
 * active-account setter save on their own. The staging flag is mirrored into BeldaVex at
 * construction and on every change. The backdrop choice is pushed to the native window on Windows
 * when apply runs or when the type is set.
 */
package beldavex.rebase.config;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import beldavex.rebase.Rebase;
import beldavex.rebase.minecraft.assets.MinecraftAssetsManager;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.ConfigManager;
import beldavex.rescreen.util.windows.WindowsUtils;

public class RebaseConfigManager extends ConfigManager {

    /**
     * Defaults used when a key is absent. The numeric ones are also the fallbacks for stored
     * values that cannot be parsed.
     */
    private static final String DEFAULT_BACKDROP_TYPE = "MICA";
    private static final boolean DEFAULT_USE_CUSTOM_EXPLORER = true;
    private static final boolean DEFAULT_AUTO_BACKUP_ENABLED = false;
    /**
     * 1440 minutes, which is one day.
     */
    private static final int DEFAULT_AUTO_BACKUP_INTERVAL_MINUTES = 24 * 60;
    private static final int DEFAULT_AUTO_BACKUP_RETENTION_DAYS = 3;
    private static final boolean DEFAULT_LSP_ENABLED = true;
    private static final boolean DEFAULT_LSP_MANAGED_SUPPORT = true;
    private static final boolean DEFAULT_LSP_ASK_BEFORE_DOWNLOAD = true;
    private static final boolean DEFAULT_LSP_SHOW_SETUP_PROMPTS = true;
    private static final boolean DEFAULT_LSP_SHOW_STATUS_DETAILS = true;
    private static final boolean DEFAULT_LSP_SHOW_PROBLEM_SUMMARY = true;
    private static final boolean DEFAULT_MC_ASSETS_ENABLED = true;
    private static final boolean DEFAULT_MC_ASSETS_MANAGED = true;
    private static final boolean DEFAULT_MC_ASSETS_AUTO_DOWNLOAD = true;
    private static final boolean DEFAULT_MC_ASSETS_ASK_BEFORE_DOWNLOAD = true;
    private static final String DEFAULT_MC_ASSETS_VERSION_TARGET = "latest-release";
    /**
     * Setting this key to null or blank removes it rather than storing an empty value.
     */
    private static final String ACTIVE_MINECRAFT_ACCOUNT_KEY = "minecraft.activeAccountId";

    public RebaseConfigManager(Path applicationDir) {
        super(applicationDir);
        // Pushes the stored staging flag to BeldaVex at startup. setUseStagingApi keeps the two in
        // step afterwards.
        BeldaVex.getInstance().setUseStagingApi(isUseStagingApi());
    }

    /**
     * Overwrites the config file with every current property, and Properties.store writes the
     * header text as a comment line. Failures are logged and not rethrown, so callers get no
     * signal that the write failed.
     */
    public void save() {
        try (FileWriter writer = new FileWriter(configFile.toFile())) {
            properties.store(writer, "Rebase Shared Configuration");
        } catch (IOException e) {
            Rebase.get().log("Could not save config file: " + e.getMessage());
        }
    }

    @Override
    public void apply() {
        super.apply();
        // The base settings are applied first. The backdrop is then reapplied only on Windows and
        // only once Main.window holds a nonzero handle.
        if (WindowsUtils.isWindows() && Main.window != 0) {
            WindowsUtils.setWindowBackdrop(Main.window, getBackdropType());
        }
    }

    /**
     * valueOf matches names case-sensitively. Any stored name that is not exactly an enum
     * constant, such as a lowercase spelling, yields the default backdrop.
     */
    public WindowsUtils.BackdropType getBackdropType() {
        String backdropTypeName = properties.getProperty("backdropType", DEFAULT_BACKDROP_TYPE);
        try {
            return WindowsUtils.BackdropType.valueOf(backdropTypeName);
        } catch (IllegalArgumentException e) {
            return WindowsUtils.BackdropType.valueOf(DEFAULT_BACKDROP_TYPE);
        }
    }

    /**
     * On Windows the change reaches the window immediately, but it reaches disk only when save is
     * called.
     */
    public void setBackdropType(WindowsUtils.BackdropType type) {
        properties.setProperty("backdropType", type.name());
        if (WindowsUtils.isWindows()) {
            WindowsUtils.setWindowBackdrop(Main.window, type);
        }
    }

    /**
     * Boolean.parseBoolean accepts only "true", ignoring case. Any other stored text, such as
     * "yes", reads as false even where the default is true, and the same holds for every boolean
     * getter here.
     */
    public boolean isUseCustomExplorer() {
        return Boolean.parseBoolean(properties.getProperty("useCustomExplorer", String.valueOf(DEFAULT_USE_CUSTOM_EXPLORER)));
    }

    public void setUseCustomExplorer(boolean useCustom) {
        properties.setProperty("useCustomExplorer", String.valueOf(useCustom));
    }

    public String getUpdateProjectId() {
        return properties.getProperty("update.projectId", "relaunched");
    }

    public void setUpdateProjectId(String projectId) {
        properties.setProperty("update.projectId", projectId);
    }

    public String getUpdateChannel() {
        return properties.getProperty("update.channel", "stable");
    }

    public void setUpdateChannel(String channel) {
        properties.setProperty("update.channel", channel);
    }

    public boolean isUpdateCheckOnStartup() {
        return Boolean.parseBoolean(properties.getProperty("update.checkOnStartup", "true"));
    }

    public void setUpdateCheckOnStartup(boolean enabled) {
        properties.setProperty("update.checkOnStartup", String.valueOf(enabled));
    }

    public String getExplorerSort() {
        return properties.getProperty("ui.explorerSort", "Name");
    }

    public void setExplorerSort(String sort) {
        properties.setProperty("ui.explorerSort", sort);
    }

    public boolean getExplorerRememberSort() {
        return Boolean.parseBoolean(properties.getProperty("ui.explorerRememberSort", "false"));
    }

    public void setExplorerRememberSort(boolean remember) {
        properties.setProperty("ui.explorerRememberSort", String.valueOf(remember));
    }

    /**
     * An empty string means no sort has been remembered.
     */
    public String getExplorerLastSort() {
        return properties.getProperty("ui.explorerLastSort", "");
    }

    public void setExplorerLastSort(String sort) {
        properties.setProperty("ui.explorerLastSort", sort);
    }

    public boolean getExplorerSortPerTab() {
        return Boolean.parseBoolean(properties.getProperty("ui.explorerSortPerTab", "false"));
    }

    public void setExplorerSortPerTab(boolean perTab) {
        properties.setProperty("ui.explorerSortPerTab", String.valueOf(perTab));
    }

    public boolean getExplorerOpenOnDoubleClick() {
        return Boolean.parseBoolean(properties.getProperty("ui.explorerOpenOnDoubleClick", "true"));
    }

    public void setExplorerOpenOnDoubleClick(boolean openOnDoubleClick) {
        properties.setProperty("ui.explorerOpenOnDoubleClick", String.valueOf(openOnDoubleClick));
    }

    public boolean isUseStagingApi() {
        return Boolean.parseBoolean(properties.getProperty("useStagingApi", "false"));
    }

    /**
     * The value is forwarded to BeldaVex right away, so the running client switches before the
     * setting is saved.
     */
    public void setUseStagingApi(boolean useStaging) {
        properties.setProperty("useStagingApi", String.valueOf(useStaging));
        BeldaVex.getInstance().setUseStagingApi(useStaging);
    }

    public boolean isAutoBackupEnabled() {
        return Boolean.parseBoolean(properties.getProperty("backup.auto.enabled", String.valueOf(DEFAULT_AUTO_BACKUP_ENABLED)));
    }

    public void setAutoBackupEnabled(boolean enabled) {
        properties.setProperty("backup.auto.enabled", String.valueOf(enabled));
    }

    /**
     * The value goes through parsePositiveInt. A missing, blank or non-numeric value gives 1440,
     * and a value below 1 is raised to 1.
     */
    public int getAutoBackupIntervalMinutes() {
        return parsePositiveInt(properties.getProperty("backup.auto.intervalMinutes"),
                DEFAULT_AUTO_BACKUP_INTERVAL_MINUTES);
    }

    /**
     * The value is clamped on write as well, so 0 or -5 is stored as 1.
     */
    public void setAutoBackupIntervalMinutes(int minutes) {
        properties.setProperty("backup.auto.intervalMinutes", String.valueOf(Math.max(1, minutes)));
    }

    /**
     * Same parsing as the interval, with a fallback of 3 days.
     */
    public int getAutoBackupRetentionDays() {
        return parsePositiveInt(properties.getProperty("backup.auto.retentionDays"),
                DEFAULT_AUTO_BACKUP_RETENTION_DAYS);
    }

    public void setAutoBackupRetentionDays(int days) {
        properties.setProperty("backup.auto.retentionDays", String.valueOf(Math.max(1, days)));
    }

    /**
     * Each loader has its own key. A null or blank loader uses "default", and other loaders are
     * lowercased, so "MyLoader" reads ui.resourceBrowser.lastProvider.myloader. An empty string
     * means nothing is stored.
     */
    public String getResourceBrowserLastProvider(String loaderKey) {
        String key = loaderKey == null || loaderKey.isBlank() ? "default" : loaderKey.toLowerCase(java.util.Locale.ROOT);
        return properties.getProperty("ui.resourceBrowser.lastProvider." + key, "");
    }

    /**
     * Null or blank provider names are ignored, which leaves any earlier choice in place.
     */
    public void setResourceBrowserLastProvider(String loaderKey, String providerName) {
        if (providerName == null || providerName.isBlank()) {
            return;
        }
        String key = loaderKey == null || loaderKey.isBlank() ? "default" : loaderKey.toLowerCase(java.util.Locale.ROOT);
        properties.setProperty("ui.resourceBrowser.lastProvider." + key, providerName);
    }

    /**
     * Derived from the config file's location rather than stored as its own setting.
     */
    public Path getApplicationDir() {
        return configFile.getParent();
    }

    public boolean isLspEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.enabled", String.valueOf(DEFAULT_LSP_ENABLED)));
    }

    public void setLspEnabled(boolean enabled) {
        properties.setProperty("ui.lsp.enabled", String.valueOf(enabled));
    }

    public boolean isLspManagedSupportEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.managedSupport", String.valueOf(DEFAULT_LSP_MANAGED_SUPPORT)));
    }

    public void setLspManagedSupportEnabled(boolean enabled) {
        properties.setProperty("ui.lsp.managedSupport", String.valueOf(enabled));
    }

    public boolean isLspAskBeforeDownload() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.askBeforeDownload", String.valueOf(DEFAULT_LSP_ASK_BEFORE_DOWNLOAD)));
    }

    public void setLspAskBeforeDownload(boolean enabled) {
        properties.setProperty("ui.lsp.askBeforeDownload", String.valueOf(enabled));
    }

    public boolean isLspShowSetupPrompts() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.showSetupPrompts", String.valueOf(DEFAULT_LSP_SHOW_SETUP_PROMPTS)));
    }

    public void setLspShowSetupPrompts(boolean enabled) {
        properties.setProperty("ui.lsp.showSetupPrompts", String.valueOf(enabled));
    }

    public boolean isLspShowStatusDetails() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.showStatusDetails", String.valueOf(DEFAULT_LSP_SHOW_STATUS_DETAILS)));
    }

    public void setLspShowStatusDetails(boolean enabled) {
        properties.setProperty("ui.lsp.showStatusDetails", String.valueOf(enabled));
    }

    public boolean isLspShowProblemSummary() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.showProblemSummary", String.valueOf(DEFAULT_LSP_SHOW_PROBLEM_SUMMARY)));
    }

    public void setLspShowProblemSummary(boolean enabled) {
        properties.setProperty("ui.lsp.showProblemSummary", String.valueOf(enabled));
    }

    public boolean isMinecraftAssetsEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.mcassets.enabled", String.valueOf(DEFAULT_MC_ASSETS_ENABLED)));
    }

    /**
     * Each assets setter stores the value, writes the file, reruns apply and then notifies
     * MinecraftAssetsManager. Listeners that react to the notification therefore find the new
     * value already saved.
     */
    public void setMinecraftAssetsEnabled(boolean enabled) {
        properties.setProperty("ui.mcassets.enabled", String.valueOf(enabled));
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public boolean isMinecraftAssetsManagedEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.mcassets.managed", String.valueOf(DEFAULT_MC_ASSETS_MANAGED)));
    }

    public void setMinecraftAssetsManagedEnabled(boolean enabled) {
        properties.setProperty("ui.mcassets.managed", String.valueOf(enabled));
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public boolean isMinecraftAssetsAutoDownloadEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.mcassets.autoDownload", String.valueOf(DEFAULT_MC_ASSETS_AUTO_DOWNLOAD)));
    }

    public void setMinecraftAssetsAutoDownloadEnabled(boolean enabled) {
        properties.setProperty("ui.mcassets.autoDownload", String.valueOf(enabled));
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public boolean isMinecraftAssetsAskBeforeDownload() {
        return Boolean.parseBoolean(properties.getProperty("ui.mcassets.askBeforeDownload", String.valueOf(DEFAULT_MC_ASSETS_ASK_BEFORE_DOWNLOAD)));
    }

    public void setMinecraftAssetsAskBeforeDownload(boolean enabled) {
        properties.setProperty("ui.mcassets.askBeforeDownload", String.valueOf(enabled));
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public String getMinecraftAssetsVersionTarget() {
        return properties.getProperty("ui.mcassets.versionTarget", DEFAULT_MC_ASSETS_VERSION_TARGET);
    }

    public void setMinecraftAssetsVersionTarget(String versionTarget) {
        // Null or blank restores "latest-release", and any other value is trimmed, so " abc " is
        // stored as "abc".
        String normalized = versionTarget == null || versionTarget.isBlank()
                ? DEFAULT_MC_ASSETS_VERSION_TARGET
                : versionTarget.trim();
        properties.setProperty("ui.mcassets.versionTarget", normalized);
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    /**
     * Returns an empty string when no version has been resolved or when it was cleared with null.
     */
    public String getMinecraftAssetsResolvedVersion() {
        return properties.getProperty("ui.mcassets.resolvedVersion", "");
    }

    public void setMinecraftAssetsResolvedVersion(String resolvedVersion) {
        properties.setProperty("ui.mcassets.resolvedVersion", resolvedVersion == null ? "" : resolvedVersion.trim());
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    /**
     * Returns the live object, not a copy. Changes made through it skip the saving, notification
     * and BeldaVex syncing that the setters do.
     */
    public Properties getProperties() {
        return properties;
    }

    public String getActiveMinecraftAccountId() {
        return properties.getProperty(ACTIVE_MINECRAFT_ACCOUNT_KEY, "");
    }

    public void setActiveMinecraftAccountId(String accountId) {
        // Removing the key makes the getter return its empty default, the same as a never-set
        // value. Either branch saves immediately.
        if (accountId == null || accountId.isBlank()) {
            properties.remove(ACTIVE_MINECRAFT_ACCOUNT_KEY);
        } else {
            properties.setProperty(ACTIVE_MINECRAFT_ACCOUNT_KEY, accountId);
        }
        save();
    }

    /**
     * A null or whitespace-only value gives the fallback, and " 30 " gives 30. "0" or "-7" give 1,
     * while "1.5" or "99999999999" fail to parse and give the fallback.
     */
    private int parsePositiveInt(String value, int fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
