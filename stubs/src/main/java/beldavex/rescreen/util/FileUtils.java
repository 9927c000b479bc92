// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.util;

import java.nio.file.Path;
import java.util.function.Consumer;

import beldavex.rescreen.Main;
import beldavex.rescreen.ui.core.ScreenManager;

/**
 * Host file dialogs and explorer. The picker is announced as "[picker] &lt;title&gt;" and answered by
 * the console command "pick &lt;path&gt;" (or cancelled by "pick").
 */
public class FileUtils {
    private static Consumer<Path> pendingPick;

    public static void openExplorer(String target) {
        Main.print("[explorer] " + target);
    }

    public static synchronized void pickImageFileAsync(String title, Consumer<Path> callback) {
        pendingPick = callback;
        Main.print("[picker] " + title);
    }

    /**
     * Answers the pending picker with path on the UI thread; a null path cancels it. Returns false
     * when no picker is waiting.
     */
    public static synchronized boolean completePick(Path path) {
        Consumer<Path> callback = pendingPick;
        pendingPick = null;
        if (callback == null) return false;
        if (path != null) ScreenManager.getInstance().runAndWait(() -> callback.accept(path));
        return true;
    }
}
