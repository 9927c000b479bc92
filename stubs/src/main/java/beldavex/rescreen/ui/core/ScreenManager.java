// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.core;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import beldavex.rescreen.Main;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;

/**
 * Owns the current screen and the single UI thread. Every screen change and every queued task runs
 * on that thread.
 */
public class ScreenManager {
    public static final int WIDTH = 900;
    public static final int HEIGHT = 600;
    private static final ScreenManager INSTANCE = new ScreenManager();

    private final ExecutorService ui = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ui");
        thread.setDaemon(true);
        return thread;
    });
    private final DesktopWindowsOverlay desktopWindowsOverlay = new DesktopWindowsOverlay();
    private volatile Thread uiThread;
    private volatile Screen currentScreen;
    /** Where the console last clicked; widgets use it for their hover state. */
    public volatile double mouseX = -1;
    public volatile double mouseY = -1;

    public static ScreenManager getInstance() {
        return INSTANCE;
    }

    /** Queues the task on the UI thread. A failing task prints one "[error]" line. */
    public void execute(Runnable task) {
        ui.execute(() -> {
            uiThread = Thread.currentThread();
            try {
                task.run();
            } catch (Throwable t) {
                Main.print("[error] " + t);
            }
        });
    }

    /** Runs the task on the UI thread and waits for it (runs it at once when already there). */
    public void runAndWait(Runnable task) {
        if (Thread.currentThread() == uiThread) {
            task.run();
            return;
        }
        try {
            ui.submit(() -> {
                uiThread = Thread.currentThread();
                task.run();
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        }
    }

    /** Removes the old screen and inits the new one at 900x600; prints "[screen] &lt;class&gt;". */
    public void setScreen(Screen screen) {
        Screen old = currentScreen;
        if (old != null) old.removed();
        currentScreen = screen;
        Main.print("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen == null) return;
        screen.width = WIDTH;
        screen.height = HEIGHT;
        screen.init();
    }

    public Screen getCurrentScreen() {
        return currentScreen;
    }

    public DesktopWindowsOverlay getDesktopWindowsOverlay() {
        return desktopWindowsOverlay;
    }
}
