/*
 * Tests CacheManager's two kinds of storage under a temp home: resource entries keyed by provider
 * and id, and files fetched from URLs into the cache dir. A second CacheManager on the same home
 * stands for a restart and must see what the first one wrote. JSON and image fetches go to a
 * ServiceStandIn seed service. The test uses the unreachable DEAD address to prove an answer came
 * from disk. Each try ends in finally by stopping the service.
 */
package beldavex.rebase.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import beldavex.rebase.resource.provider.OnlineResource;
import standin.service.ServiceStandIn;

class CacheManagerTest {
    /**
     * Nothing listens on loopback port 1, so any fetch from DEAD fails; a success with it can only
     * come from the cached file.
     */
    private static final String DEAD = "http://127.0.0.1:1/gone";
    private static final Duration MAX_AGE = Duration.ofMinutes(5);

    @TempDir
    Path home;

    @Test
    void lookupTriesExactThenNormalizedThenAnyProviderAndSurvivesARestart() {
        CacheManager cache = new CacheManager(home);
        cache.put("Modrinth", "Tidy", resource("A"));
        // Both keys normalize to modrinth/tidy. The exact key still finds A, but a normalized
        // lookup finds B, the later put.
        cache.put("modrinth", "TIDY", resource("B"));

        // The fresh CacheManager on the same home must answer all five lookups the same way, so
        // entries survive a restart.
        for (CacheManager current : List.of(cache, new CacheManager(home))) {
            assertEquals("A", current.get("Modrinth", "Tidy").title);
            assertEquals("B", current.get(" MODRINTH ", "tidy ").title);
            // An unknown provider with a known id still finds an entry through any provider; an
            // unknown id or a null id gives null.
            assertNotNull(current.get("other", "Tidy"));
            assertNull(current.get("other", "missing"));
            assertNull(current.get("modrinth", null));
        }
    }

    @Test
    void fetchesAreServedFromDiskWithinMaxAgeAndFailuresLeaveTheCacheAsItWas() throws Exception {
        ServiceStandIn service = new ServiceStandIn(0, Path.of("stubs/src/main/java/standin/service/seed.json"));
        service.start();
        String base = "http://127.0.0.1:" + service.port() + "/modrinth";
        try {
            CacheManager cache = new CacheManager(home);
            Path user = cache.getCacheDir().resolve("json/user.json");
            JsonObject fetched = cache.<JsonObject>getOrFetchJson(base + "/v2/user/lumen", user, MAX_AGE, JsonObject.class).get();
            assertEquals("lumen", fetched.get("username").getAsString());

            // Within the max age the file answers, also after a restart, without asking the URL.
            JsonObject cached = new CacheManager(home).<JsonObject>getOrFetchJson(DEAD, user, MAX_AGE, JsonObject.class).get();
            assertEquals("lumen", cached.get("username").getAsString());
            // With a null max age, a file just written counts as valid.
            assertTrue(cache.isCacheValid(user, null).get());

            // Once stale it is fetched again; a failed fetch fails and keeps the old file.
            Files.setLastModifiedTime(user, FileTime.from(Instant.now().minus(MAX_AGE.plusMinutes(1))));
            assertThrows(ExecutionException.class, () -> cache.getOrFetchJson(DEAD, user, MAX_AGE, JsonObject.class).get());
            assertTrue(Files.readString(user).contains("lumen"));

            // An answer that is not JSON is kept on disk but reads as null.
            Path notJson = cache.getCacheDir().resolve("json/image.json");
            // The image URL returns non-JSON bytes. These are still written to json/image.json,
            // but parsing them yields null instead of failing.
            assertNull(cache.getOrFetchJson(base + "/images/x.png", notJson, MAX_AGE, JsonObject.class).get());
            assertTrue(Files.exists(notJson));

            // Images: fetched once, then read from disk; a failed first fetch fails.
            Path image = cache.getCacheDir().resolve("images/x.png");
            // The first call fetches and stores the 64-pixel image; the DEAD call after it can
            // only succeed from that stored file.
            assertEquals(64, cache.getOrFetchImage(base + "/images/x.png", image).get().getWidth());
            BufferedImage again = cache.getOrFetchImage(DEAD, image).get();
            assertEquals(64, again.getWidth());
            // With no file yet for y.png, the DEAD fetch has nothing to fall back to and fails.
            assertThrows(ExecutionException.class, () -> cache.getOrFetchImage(DEAD, cache.getCacheDir().resolve("images/y.png")).get());

            // put caches the resource's icon.
            OnlineResource withIcon = resource("C");
            withIcon.iconUrl = base + "/images/c.png";
            cache.put("modrinth", "c", withIcon);
            Path icon = cache.getIconPath("modrinth", "c");
            // The icon is downloaded in the background after put, so this polls up to 50 times at
            // 100 ms, about five seconds, for a non-empty file.
            for (int i = 0; i < 50 && !(Files.exists(icon) && Files.size(icon) > 0); i++) Thread.sleep(100);
            assertTrue(Files.size(icon) > 0);
        } finally {
            service.stop();
        }
    }

    /**
     * Only the title is set, which the lookup assertions use to tell entries apart.
     */
    private static OnlineResource resource(String title) {
        OnlineResource resource = new OnlineResource();
        resource.title = title;
        return resource;
    }
}
