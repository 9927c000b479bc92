/*
 * Exercises the API client held by the BeldaVex singleton against two kinds of server: a
 * ServiceStandIn loaded from the seed JSON file, and a bare HttpServer whose status and body the
 * test sets. Before each test, start roots a fresh Rebase in the temp dir, then points the
 * client's base URL and token at the service. The client is shared, so base URL and token carry
 * over between tests until start sets them again. The tests cover reading back a created post, an
 * unpaid checkout page, calls without a token, session expiry on a 401, rate limiting and how
 * error bodies become failure messages.
 */
package beldavex.rebase.beldavex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import standin.service.ServiceStandIn;

class BeldaVexApiClientTest {
    @TempDir
    Path home;
    private ServiceStandIn service;
    /**
     * The client comes from the BeldaVex instance, so setBaseUrl and setToken here change state
     * that every other user of that instance sees.
     */
    private final BeldaVexApiClient api = BeldaVex.getInstance().getApi();

    @BeforeEach
    void start() throws Exception {
        // The 401 test reads and writes the stored token through Rebase.get().getConfig(), so each
        // test needs its own Rebase on a fresh temp dir.
        new Rebase(home);
        // Port 0 lets the service choose a free port, which port() reports on the next lines.
        service = new ServiceStandIn(0, Path.of("stubs/src/main/java/standin/service/seed.json"));
        service.start();
        // The rate-limit test later points the client at its own server without the /api prefix,
        // because that server answers every path the same way.
        api.setBaseUrl("http://127.0.0.1:" + service.port() + "/api");
        api.setToken("token-alice");
    }

    @AfterEach
    void stop() {
        service.stop();
    }

    @Test
    void aCreatedPostIsReadBackCheckoutStaysUnpaidAndSignedOutCallsFail() throws Exception {
        get(api.createPost("cat-ideas", "Offline mode", "Work without the service.", "Important"));
        // getFirst assumes the new post is the first listed for the category.
        FeedbackModels.Post post = get(api.getPosts("cat-ideas")).getFirst();
        assertEquals("Offline mode", post.title);
        assertEquals("Alice Moreau", post.user.getDisplayName());

        // The checkout page is fetched with a plain HttpClient that sends no token, and it must
        // report unpaid because nothing paid the session.
        String url = get(api.createCheckoutSessionDetails("My Server", "starter", 1, Map.of(), null, Map.of(), null)).url;
        String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page.contains("\"status\":\"unpaid\""), page);

        // Clearing the token makes any authenticated call fail with the exact message Not
        // authenticated.
        api.setToken(null);
        assertEquals("Not authenticated", failure(api.getChannels()));
    }

    @Test
    void a401EndsTheSessionAndDropsTheStoredToken() {
        // Saving the token as a config property and then calling restoreSession is what makes
        // BeldaVex report itself authenticated.
        Rebase.get().getConfig().getProperties().setProperty("beldavex.token", "token-alice");
        BeldaVex.getInstance().restoreSession();
        assertTrue(BeldaVex.getInstance().isAuthenticated());
        // The service answers an unknown token with 401. The client then fails with Session
        // Expired, signs the user out and removes the stored property, so the next call fails as
        // unauthenticated.
        api.setToken("token-gone");
        assertEquals("Session Expired", failure(api.getChannels()));
        assertFalse(BeldaVex.getInstance().isAuthenticated());
        assertNull(Rebase.get().getConfig().getProperties().getProperty("beldavex.token"));
        assertEquals("Not authenticated", failure(api.getChannels()));
    }

    @Test
    void rateLimitAndErrorMessages() throws Exception {
        // One-element arrays let the handler lambda read a status and body that the test changes
        // between requests.
        int[] status = {429};
        String[] body = {""};
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 to mean no response body, so the empty case sends headers only.
            exchange.sendResponseHeaders(status[0], bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        local.start();
        try {
            api.setBaseUrl("http://127.0.0.1:" + local.getAddress().getPort());
            assertEquals("Rate Limit Exceeded", failure(api.getChannels()));
            // validateToken still completes with true after a 429, so a rate limit is not treated
            // as a bad token.
            assertTrue(get(api.validateToken()));

            status[0] = 500;
            // A non-blank JSON message wins. A blank message falls back to the error field, a
            // non-JSON body is used as it is, and an empty body becomes No response from server.
            // Each message gets the ReProxy summary prefix.
            Map<String, String> expected = Map.of(
                    "{\"message\":\"Quota reached\",\"error\":\"Bad\"}", "Quota reached",
                    "{\"message\":\" \",\"error\":\"Bad\"}", "Bad",
                    "Gateway down", "Gateway down",
                    "", "No response from server");
            for (Map.Entry<String, String> entry : expected.entrySet()) {
                body[0] = entry.getKey();
                assertEquals("ReProxy summary failed: " + entry.getValue(), failure(api.getReProxySummary()));
            }
        } finally {
            local.stop(0);
        }
    }

    /**
     * The ten-second bound makes a hung request fail the test with a timeout instead of blocking
     * it.
     */
    private static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /** The message the future failed with. */
    private static String failure(CompletableFuture<?> future) {
        // The cause's message is compared as exact text, so a change to any client error message
        // breaks these assertions.
        ExecutionException e = assertThrows(ExecutionException.class, () -> get(future));
        return e.getCause().getMessage();
    }
}
