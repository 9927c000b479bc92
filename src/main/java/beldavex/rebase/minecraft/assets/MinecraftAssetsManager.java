package beldavex.rebase.minecraft.assets;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;

/**
 * Hears about changed Minecraft assets settings. The assets themselves are not managed here; the
 * change is reported in the log.
 */
public class MinecraftAssetsManager {

    public static void notifyConfigurationChanged() {
        RebaseConfigManager config = Rebase.get().getConfig();
        Rebase.get().log("Minecraft assets settings changed: target=" + config.getMinecraftAssetsVersionTarget()
                + " enabled=" + config.isMinecraftAssetsEnabled()
                + " managed=" + config.isMinecraftAssetsManagedEnabled()
                + " autoDownload=" + config.isMinecraftAssetsAutoDownloadEnabled()
                + " askBeforeDownload=" + config.isMinecraftAssetsAskBeforeDownload());
    }
}
