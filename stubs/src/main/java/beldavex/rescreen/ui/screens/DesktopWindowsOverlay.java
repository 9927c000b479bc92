// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.screens;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;

/**
 * The desktop's app windows: the screens opened as desktop apps (console "open").
 */
public class DesktopWindowsOverlay {
    public final Set<Screen> windows = ConcurrentHashMap.newKeySet();

    /** Closes the window of screen when it is one; false leaves the screen to close itself. */
    public boolean requestCloseWindowForScreen(Screen screen) {
        if (!windows.remove(screen)) return false;
        if (ScreenManager.getInstance().getCurrentScreen() == screen) ScreenManager.getInstance().setScreen(null);
        return true;
    }
}
