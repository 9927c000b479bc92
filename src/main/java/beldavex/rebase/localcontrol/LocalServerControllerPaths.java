package beldavex.rebase.localcontrol;

import java.nio.file.Path;

/**
 * Where the controller keeps its lock, discovery and log files.
 */
public final class LocalServerControllerPaths {
    private LocalServerControllerPaths() {
    }

    /**
     * &lt;rebase.home&gt;/local-controller, with rebase.home defaulting to ~/.rebase as at the start.
     */
    public static Path runtimeDir() {
        return Path.of(System.getProperty("rebase.home", System.getProperty("user.home") + "/.rebase"), "local-controller");
    }

    public static Path lockFile(Path runtimeDir) {
        return runtimeDir.resolve("controller.lock");
    }

    public static Path discoveryFile(Path runtimeDir) {
        return runtimeDir.resolve("controller.properties");
    }

    public static Path logFile(Path runtimeDir) {
        return runtimeDir.resolve("controller.log");
    }
}
