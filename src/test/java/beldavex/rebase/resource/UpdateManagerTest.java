/*
 * Tests UpdateManager.performUpdate against a local HttpServer with two contexts that count their
 * hits: one always answers 404, the other fails twice with 500 and then serves a three-byte body.
 * An instance folder is seeded with an installed jar and a matching resources.json entry, then
 * loaded. The same installed resource is updated twice, first from the failing URL and then from
 * the flaky one. Each run is watched through two CompletableFutures, one fed by the error callback
 * and one by the done callback, and the test waits on them for at most ten seconds.
 */
package beldavex.rebase.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.provider.OnlineResource;

class UpdateManagerTest {

    @TempDir
    Path dir;

    @Test
    void updateRetriesUpToTheAttemptsAndAFailedUpdateKeepsTheInstalledFile() throws Exception {
        AtomicInteger goneHits = new AtomicInteger();
        AtomicInteger flakyHits = new AtomicInteger();
        // Port 0 lets the OS choose a free port, which is read back into base once the server has
        // started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gone", exchange -> {
            goneHits.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Fails twice, then serves the new file.
        server.createContext("/flaky", exchange -> {
            boolean ok = flakyHits.incrementAndGet() > 2;
            // A length of 3 matches the bytes of "new", and -1 sends no body.
            exchange.sendResponseHeaders(ok ? 200 : 500, ok ? 3 : -1);
            if (ok) exchange.getResponseBody().write("new".getBytes());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Files.createDirectories(dir.resolve("mods"));
            Files.writeString(dir.resolve("mods/tidy-1.jar"), "old");
            Files.writeString(dir.resolve("resources.json"), "{\"mods/tidy-1.jar\":{\"type\":\"MOD\",\"fileName\":\"tidy-1.jar\",\"projectId\":\"p\",\"versionId\":\"v1\"}}");
            Instance instance = Instance.load(dir);
            InstanceResource installed = ResourceManager.readIndex(instance).get("mods/tidy-1.jar");
            UpdateManager updates = new UpdateManager();

            CompletableFuture<Throwable> error = new CompletableFuture<>();
            CompletableFuture<Void> done = new CompletableFuture<>();
            // The last argument is the attempt count: with 2, the 404 URL is hit exactly twice,
            // and the error callback has fired by the time done completes, so done also runs after
            // a failure.
            updates.performUpdate(instance, installed, version(base + "/gone"), error::complete, () -> done.complete(null), true, 2);
            done.get(10, TimeUnit.SECONDS);
            assertTrue(error.isDone());
            assertEquals(2, goneHits.get());
            // After the failed download, mods holds only the original jar with its old content,
            // with no new or partial file beside it.
            assertEquals(List.of("tidy-1.jar"), List.of(dir.resolve("mods").toFile().list()));
            assertEquals("old", Files.readString(dir.resolve("mods/tidy-1.jar")));

            CompletableFuture<Throwable> noError = new CompletableFuture<>();
            CompletableFuture<Void> updated = new CompletableFuture<>();
            // Three attempts cover the two 500 answers, so the third hit succeeds and the error
            // future must stay incomplete.
            updates.performUpdate(instance, installed, version(base + "/flaky"), noError::complete, () -> updated.complete(null), true, 3);
            updated.get(10, TimeUnit.SECONDS);
            assertFalse(noError.isDone());
            assertEquals(3, flakyHits.get());
            // A successful update deletes the old jar, writes the file under the version's
            // filename, and moves the index entry from tidy-1 to tidy-2 with versionId v2.
            assertFalse(Files.exists(dir.resolve("mods/tidy-1.jar")));
            assertEquals("new", Files.readString(dir.resolve("mods/tidy-2.jar")));
            InstanceResource recorded = ResourceManager.readIndex(instance).get("mods/tidy-2.jar");
            assertEquals("v2", recorded.versionId);
            assertNull(ResourceManager.readIndex(instance).get("mods/tidy-1.jar"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds a version whose single file has a name that differs from the installed jar, so the
     * update has to replace the file rather than overwrite it.
     */
    private static OnlineResource.Version version(String url) {
        OnlineResource.VersionFile file = new OnlineResource.VersionFile();
        file.url = url;
        file.filename = "tidy-2.jar";
        OnlineResource.Version version = new OnlineResource.Version();
        version.id = "v2";
        version.versionNumber = "2";
        version.files = List.of(file);
        return version;
    }
}
