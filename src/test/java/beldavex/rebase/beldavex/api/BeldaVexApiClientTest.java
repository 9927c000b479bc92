package beldavex.rebase.beldavex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.BeldaVexAccount;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.beldavex.api.models.ServerModels;
import standin.service.ServiceStandIn;

class BeldaVexApiClientTest {
    private static final String SERVER = "a1b2c3d4";

    @TempDir
    Path home;
    private ServiceStandIn service;
    private final BeldaVexApiClient api = BeldaVex.getInstance().getApi();

    @BeforeEach
    void start() throws Exception {
        new Rebase(home);
        service = new ServiceStandIn(0, Path.of("stubs/src/main/java/standin/service/seed.json"));
        service.start();
        api.setBaseUrl("http://127.0.0.1:" + service.port() + "/api");
        as("token-alice");
    }

    @AfterEach
    void stop() {
        service.stop();
    }

    @Test
    void accountAndUserData() throws Exception {
        assertEquals("alice@example.test", get(api.getAccount()).email);
        assertEquals("Alice M.", get(api.updateAccount(null, "Alice M.")).displayName);
        assertNull(get(api.updateAccount("bob", null)));
        assertFalse(get(api.isUsernameAvailable("BOB")));
        assertTrue(get(api.isUsernameAvailable("alice_2")));
        get(api.setUserData("theme", "dark"));
        assertEquals("dark", get(api.getUserData("theme")));
        assertEquals(Map.of("theme", "dark"), get(api.getAllUserData()));
        assertNull(get(api.getUserData("missing")));
        assertTrue(get(api.validateToken()));
    }

    @Test
    void avatarUploadIsServedBackAndRemoved() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        BeldaVexAccount account = get(api.uploadAvatar(png.toByteArray(), "image/png", null));
        assertEquals(7, get(BeldaVex.loadAvatar(account.id, account.avatarUrl)).getWidth());
        assertNull(get(api.deleteAvatar()).avatarUrl);
        assertThrows(ExecutionException.class, () -> get(api.uploadAvatar(new byte[0], null, null)));
    }

    @Test
    void feedbackPostsCommentsStatusDeletionAndBans() throws Exception {
        assertEquals(2, get(api.getChannels()).size());
        assertEquals(2, get(api.getCategories("ch-rebase")).size());
        get(api.createPost("cat-ideas", "Offline mode", "Work without the service.", "Important"));
        FeedbackModels.Post post = get(api.getPosts("cat-ideas")).getFirst();
        assertEquals("Offline mode", post.title);
        assertEquals("open", post.status);
        assertEquals("Alice Moreau", post.user.getDisplayName());
        get(api.createComment(post.id, "Please"));
        String comment = get(api.getComments(post.id)).getFirst().id;

        as("token-bob");
        get(api.deleteComment(comment));
        get(api.updatePostStatus(post.id, "planned"));
        assertEquals(1, get(api.getComments(post.id)).size());
        assertEquals("open", get(api.getPosts("cat-ideas")).getFirst().status);

        as("token-admin");
        get(api.updatePostStatus(post.id, "planned"));
        get(api.updatePostStatus(post.id, "nonsense"));
        assertEquals("planned", get(api.getPosts("cat-ideas")).getFirst().status);
        get(api.banUser("u2", "spam"));
        get(api.deleteComment(comment));
        assertTrue(get(api.getComments(post.id)).isEmpty());

        as("token-bob");
        get(api.createComment(post.id, "Still here?"));
        assertTrue(get(api.getComments(post.id)).isEmpty());
        as("token-alice");
        get(api.deletePost(post.id));
        assertEquals(1, get(api.getPosts("cat-ideas")).size());
    }

    @Test
    void notificationsAreOwnNewestFirstAndMarkedRead() throws Exception {
        List<FeedbackModels.Notification> notifications = get(api.getNotifications());
        assertEquals(List.of("n-feedback", "n-welcome"), notifications.stream().map(n -> n.id).toList());
        as("token-bob");
        assertTrue(get(api.getNotifications()).isEmpty());
        get(api.markNotificationRead("n-feedback"));
        as("token-alice");
        assertFalse(get(api.getNotifications()).getFirst().read);
        get(api.markNotificationRead("n-feedback"));
        assertTrue(get(api.getNotifications()).getFirst().read);
    }

    @Test
    void serversAndFiles() throws Exception {
        List<ServerModels.ClientServerView> servers = get(api.getServers());
        assertEquals(List.of("Alice Survival"), servers.stream().map(s -> s.name).toList());
        get(api.writeFile(SERVER, "/config/app.yml", "port: 1"));
        String link = get(api.getFileDownloadUrl(SERVER, "config/app.yml"));
        get(api.pullFile(SERVER, link, "/plugins", "copy.yml"));
        assertEquals("port: 1", get(api.getFileContent(SERVER, "/plugins/copy.yml")));
        assertEquals(1, get(api.listFiles(SERVER, "/plugins")).size());

        get(api.renameFiles(SERVER, "/plugins", List.of(item("copy.yml", "moved.yml"))));
        get(api.compressFiles(SERVER, "/", List.of("plugins")));
        get(api.deleteFiles(SERVER, "/", List.of("plugins")));
        assertNull(get(api.getFileContent(SERVER, "/plugins/moved.yml")));
        String archive = get(api.listFiles(SERVER, "/")).stream().map(f -> f.name).filter(n -> n.endsWith(".zip")).findFirst().orElseThrow();
        get(api.decompressFile(SERVER, "/", archive));
        assertEquals("port: 1", get(api.getFileContent(SERVER, "/plugins/moved.yml")));

        as("token-bob");
        assertTrue(get(api.listFiles(SERVER, "/")).isEmpty());
        assertNull(get(api.getSftpToken(SERVER)));
    }

    @Test
    void backupsLockRestoreAndDownload() throws Exception {
        ServerModels.Backup locked = get(api.createBackup(SERVER, "before", List.of(), true));
        get(api.deleteBackup(SERVER, locked.uuid));
        assertEquals(1, get(api.getBackups(SERVER)).size());
        get(api.toggleBackupLock(SERVER, locked.uuid));

        get(api.writeFile(SERVER, "/server.properties", "motd=changed"));
        get(api.writeFile(SERVER, "/extra.txt", "new"));
        get(api.restoreBackup(SERVER, locked.uuid, true));
        assertTrue(get(api.getFileContent(SERVER, "/server.properties")).startsWith("motd=Alice Survival"));
        assertNull(get(api.getFileContent(SERVER, "/extra.txt")));

        byte[] zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(get(api.getBackupDownloadUrl(SERVER, locked.uuid)))).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("server.properties", in.getNextEntry().getName());
        }
        get(api.deleteBackup(SERVER, locked.uuid));
        assertTrue(get(api.getBackups(SERVER)).isEmpty());
    }

    @Test
    void subusersAndAllocationsCreatedWith200AreReturned() throws Exception {
        ServerModels.Subuser subuser = get(api.createSubuser(SERVER, "bob@example.test", List.of("control.console")));
        assertNotNull(subuser.uuid);
        assertNull(get(api.createSubuser(SERVER, "nobody@example.test", null)));
        as("token-bob");
        assertEquals(2, get(api.getServers()).size());
        as("token-alice");
        get(api.deleteSubuser(SERVER, subuser.uuid));
        assertTrue(get(api.getSubusers(SERVER)).isEmpty());

        ServerModels.Allocation port = get(api.createAllocation(SERVER));
        assertEquals(2, port.id);
        get(api.deleteAllocation(SERVER, 1));
        assertEquals(2, get(api.getAllocations(SERVER)).size());
        get(api.updateAllocation(SERVER, port.id, "game", true));
        get(api.deleteAllocation(SERVER, 1));
        assertEquals(List.of(2), get(api.getAllocations(SERVER)).stream().map(a -> a.id).toList());
        assertEquals("Ports failed: Not found: e5f6a7b8", failure(api.getAllocations("e5f6a7b8")));
    }

    @Test
    void proxyDomainsAndTunnels() throws Exception {
        ServerModels.ReProxyDomain domain = get(api.createReProxyDomain("my-world"));
        assertEquals("Domain failed: Subdomain my-world is taken", failure(api.createReProxyDomain("MY-WORLD")));
        assertNotNull(get(api.startReProxyTunnel(domain.id, 25565, "tcp")));
        String tunnel = get(api.listReProxyTunnels()).getFirst().id;
        assertEquals("Delete failed: Stop the domain's tunnel first", failure(api.deleteReProxyDomain(domain.id)));
        get(api.stopReProxyTunnel(tunnel));
        get(api.deleteReProxyDomain(domain.id));
        assertTrue(get(api.listReProxyDomains()).isEmpty());
        assertEquals(tunnel, get(api.getReProxyTunnel(tunnel)).id);
    }

    @Test
    void checkoutStaysUnpaid() throws Exception {
        assertEquals(2, get(api.getPlans()).size());
        String url = get(api.createCheckoutSessionDetails("My Server", "starter", 1, Map.of(), null, Map.of("projectId", "pack"), null)).url;
        String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page.contains("\"status\":\"unpaid\""), page);
        assertEquals("pack", get(api.getPendingModpackInstalls()).getFirst().get("projectId"));
        assertTrue(failure(api.createCheckoutSession("My Server", "gold", 1, Map.of(), null, null)).startsWith("Checkout failed: {\"error\""));
    }

    @Test
    void unknownTokenEndsTheSessionAndStoredTokenRestoresIt() throws Exception {
        Rebase.get().getConfig().getProperties().setProperty("beldavex.token", "token-admin");
        BeldaVex.getInstance().restoreSession();
        assertTrue(BeldaVex.getInstance().isAuthenticated());
        assertTrue(BeldaVex.getInstance().isAdmin());
        assertEquals("admin", BeldaVex.getInstance().getUsername());

        Rebase.get().getConfig().getProperties().setProperty("beldavex.token", "token-gone");
        BeldaVex.getInstance().restoreSession();
        assertFalse(BeldaVex.getInstance().isAuthenticated());
        assertNull(BeldaVex.getInstance().getUserId());
        assertNull(Rebase.get().getConfig().getProperties().getProperty("beldavex.token"));
        assertEquals("Not authenticated", failure(api.getChannels()));
    }

    @Test
    void rateLimitAndErrorMessages() throws Exception {
        int[] status = {429};
        String[] body = {""};
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        local.start();
        try {
            api.setBaseUrl("http://127.0.0.1:" + local.getAddress().getPort());
            assertEquals("Rate Limit Exceeded", failure(api.getChannels()));
            assertTrue(get(api.validateToken()));

            status[0] = 500;
            Map<String, String> expected = Map.of(
                    "{\"message\":\"Quota reached\",\"error\":\"Bad\"}", "Quota reached",
                    "{\"message\":\" \",\"error\":\"Bad\"}", "Bad",
                    "{\"code\":5}", "{\"code\":5}",
                    "[1,2]", "[1,2]",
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

    private void as(String token) {
        api.setToken(token);
    }

    private static ServerModels.PteroFileRenameItem item(String from, String to) {
        ServerModels.PteroFileRenameItem item = new ServerModels.PteroFileRenameItem();
        item.from = from;
        item.to = to;
        return item;
    }

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /** The message the future failed with. */
    private static String failure(CompletableFuture<?> future) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> get(future));
        return e.getCause().getMessage();
    }
}
