/*
 * Saves settings through Rebase's RebaseConfigManager, then builds a new manager on the same home
 * to check what comes back. It then overwrites config.properties by hand to check how bad, padded
 * or missing values are read. Stored values are normalized on the way: out-of-range numbers are
 * clamped, text is trimmed, and enum and key case is matched loosely.
 */
package beldavex.rebase.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rescreen.util.windows.WindowsUtils;

class RebaseConfigManagerTest {

    @TempDir
    Path home;

    @Test
    void savedValuesComeBackAfterRestartAndMissingOrBadValuesFallBack() throws Exception {
        new Rebase(home);
        RebaseConfigManager config = Rebase.get().getConfig();
        config.setUpdateChannel("beta");
        // The negative interval reloads as 1, so values below one minute are raised to one.
        config.setAutoBackupIntervalMinutes(-3);
        config.setAutoBackupEnabled(true);
        config.setResourceBrowserLastProvider("Fabric", "modrinth");
        // A blank provider leaves the earlier modrinth value in place. The reload also finds it
        // under lowercase fabric, so the provider's key case does not matter.
        config.setResourceBrowserLastProvider("Fabric", " ");
        config.setBackdropType(WindowsUtils.BackdropType.MICA);
        config.save();
        // This is set after save() yet reloads as the trimmed 1.21.1, so this setter stores the
        // value itself. The project id set next does not come back as unsaved.
        config.setMinecraftAssetsVersionTarget("  1.21.1 ");
        config.setUpdateProjectId("unsaved");

        RebaseConfigManager reloaded = new RebaseConfigManager(home);
        assertEquals("beta", reloaded.getUpdateChannel());
        assertEquals(1, reloaded.getAutoBackupIntervalMinutes());
        assertTrue(reloaded.isAutoBackupEnabled());
        assertEquals("modrinth", reloaded.getResourceBrowserLastProvider("fabric"));
        assertEquals("1.21.1", reloaded.getMinecraftAssetsVersionTarget());
        assertEquals("relaunched", reloaded.getUpdateProjectId());
        assertEquals(home, reloaded.getApplicationDir());

        // abc cannot be parsed, so the interval falls back to 24 × 60 = 1440 minutes. The padded
        // 30 is trimmed, and lowercase mica maps to MICA. The missing keys give stable, false and
        // an empty provider for a null key.
        Files.writeString(home.resolve("config.properties"),
                "backup.auto.intervalMinutes=abc\nbackup.auto.retentionDays= 30 \nbackdropType=mica\n");
        RebaseConfigManager edited = new RebaseConfigManager(home);
        assertEquals(24 * 60, edited.getAutoBackupIntervalMinutes());
        assertEquals(30, edited.getAutoBackupRetentionDays());
        assertEquals("MICA", edited.getBackdropType().name());
        assertEquals("stable", edited.getUpdateChannel());
        assertFalse(edited.isUseStagingApi());
        assertEquals("", edited.getResourceBrowserLastProvider(null));
    }
}
