// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.util.windows;

import beldavex.rescreen.Main;

/**
 * Native window styling. The console window is no native window, so the stand-in never acts as
 * Windows; a backdrop request prints one line.
 */
public class WindowsUtils {
    public enum BackdropType { AUTO, NONE, MICA, ACRYLIC, TABBED }

    public static boolean isWindows() {
        return false;
    }

    public static void setWindowBackdrop(long windowHandle, BackdropType type) {
        Main.print("[backdrop] " + type + " on window " + windowHandle);
    }
}
