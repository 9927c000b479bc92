// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.config;

/**
 * Framework-wide switches.
 */
public class Config {
    /** True when screens run as windows of the desktop overlay; the console window is not one. */
    public static boolean desktopMode = false;
}
