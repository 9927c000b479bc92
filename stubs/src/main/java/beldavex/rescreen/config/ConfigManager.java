// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings kept in &lt;appDir&gt;/config.properties, loaded when the file exists.
 */
public class ConfigManager {
    protected final Path configFile;
    protected final Properties properties = new Properties();

    public ConfigManager(Path appDir) {
        this.configFile = appDir.resolve("config.properties");
        if (Files.isRegularFile(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile)) {
                properties.load(reader);
            } catch (IOException e) {
                System.err.println("[config] could not read " + configFile + ": " + e.getMessage());
            }
        }
    }

    /**
     * Applies the framework's own settings: "desktopMode" switches Config.desktopMode (kept as is
     * when the key is missing).
     */
    public void apply() {
        Config.desktopMode = Boolean.parseBoolean(properties.getProperty("desktopMode", String.valueOf(Config.desktopMode)));
    }
}
