package beldavex.rebase.ui.screens.marketplace;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.Main;
import standin.service.ServiceStandIn;

/**
 * The in-process service stand-in and the app signed in as a seeded user, for the marketplace and
 * inbox tests. Everything the app prints is recorded, so lines printed by background work
 * ([browser], [notification], [screen]) can be waited for.
 */
public final class MarketplaceStandIn {
    public final ServiceStandIn service;
    private final Path root;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** Where the next printed() looks from: past what earlier calls found. */
    private int seen;

    public MarketplaceStandIn(Path root) throws Exception {
        this.root = root;
        service = new ServiceStandIn(0, Path.of("stubs/src/main/java/standin/service/seed.json"));
        service.start();
        System.setOut(new PrintStream(OutputStream.nullOutputStream(), true, StandardCharsets.UTF_8) {
            @Override
            public void println(String line) {
                console.println(line);
                synchronized (printed) {
                    printed.writeBytes((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    /** Starts the app as "alice", "bob" or "admin" (their seeded tokens), or signed out for null. */
    public void signIn(String user) throws Exception {
        BeldaVex.getInstance().handleSessionExpiration();
        Path home = Files.createDirectories(root.resolve(user == null ? "guest" : user));
        Files.writeString(home.resolve("config.properties"), user == null ? "" : "beldavex.token=token-" + user + "\n");
        System.setProperty("beldavex.api", "http://127.0.0.1:" + service.port() + "/api");
        new Rebase(home);
        synchronized (printed) {
            printed.reset();
            seen = 0;
        }
    }

    public void stop() {
        BeldaVex.getInstance().handleSessionExpiration();
        System.clearProperty("beldavex.api");
        System.setOut(console);
        service.stop();
    }

    /** Shows the screen until it lists text; returns what was shown. */
    public static String until(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String shown = Main.command("show");
            if (shown.contains(text)) return shown;
            Thread.sleep(50);
        }
        return fail("never shown: " + text + "\n" + Main.command("show"));
    }

    /** Waits until the app prints text (after what earlier calls found); returns all it printed since sign-in. */
    public String printed(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (printed) {
                String all = printed.toString(StandardCharsets.UTF_8);
                int at = all.indexOf(text, seen);
                if (at >= 0) {
                    seen = at + text.length();
                    return all;
                }
            }
            Thread.sleep(50);
        }
        return fail("never printed: " + text);
    }

    /** The object of a state array whose field has this value. */
    public JsonObject find(String key, String field, String value) {
        for (JsonElement element : service.state.getAsJsonArray(key)) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(field) && !object.get(field).isJsonNull() && value.equals(object.get(field).getAsString())) return object;
        }
        return fail("no " + key + " with " + field + " " + value);
    }
}
