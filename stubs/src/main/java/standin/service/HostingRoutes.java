// Stand-in for the web service the app talks to (not available here); see ServiceStandIn.
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import standin.service.ServiceStandIn.Refused;
import standin.service.ServiceStandIn.Reply;
import standin.service.ServiceStandIn.Request;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.service.ServiceStandIn.find;
import static standin.service.ServiceStandIn.newId;
import static standin.service.ServiceStandIn.now;
import static standin.service.ServiceStandIn.str;
import static standin.service.ServiceStandIn.where;

/**
 * Stands in for the service's hosting routes (see ServiceStandIn): game servers with power state,
 * console, startup settings, an in-memory file tree, backups, subusers and ports; SFTP tokens,
 * ReSync provisioning, modpack installs, the proxy (domains and tunnels) and billing, where a
 * checkout only ever stays unpaid. State keys: servers (each holding its files, backups, subusers,
 * allocations and variables), systemPermissions, plans, checkouts, modpackResolutions,
 * proxyDomains, proxyTunnels. A server is seen by its owner and its subusers. File contents are
 * kept as ISO-8859-1 text (one char a byte); archives are zip files.
 */
final class HostingRoutes {
    private static final String SERVER = "/api/servers/(?<id>[^/]+)";
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private final ServiceStandIn service;
    /** Download links handed out for files and backups, by token. */
    private final Map<String, byte[]> links = new HashMap<>();

    private HostingRoutes(ServiceStandIn service) {
        this.service = service;
    }

    static void register(ServiceStandIn service) {
        HostingRoutes h = new HostingRoutes(service);
        JsonArray servers = service.array("servers");
        service.route("GET", "/api/servers", r -> {
            JsonArray visible = new JsonArray();
            for (JsonElement s : servers) {
                if (canSee(s.getAsJsonObject(), r.user())) visible.add(view(s.getAsJsonObject()));
            }
            return Reply.ok(visible);
        });
        service.route("GET", SERVER + "/(?<what>status|resources)", r -> {
            JsonObject s = h.server(r);
            JsonObject stats = new JsonObject();
            stats.addProperty("current_state", str(s, "state"));
            JsonObject resources = new JsonObject();
            long disk = 0;
            for (String path : files(s).keySet()) disk += bytes(files(s).getAsJsonObject(path)).length;
            resources.addProperty("disk_bytes", disk);
            resources.addProperty("uptime", "running".equals(str(s, "state")) ? Duration.between(Instant.parse(str(s, "startedAt")), Instant.now()).toMillis() : 0);
            if (r.param("what").equals("resources")) stats.add("resources", resources);
            return Reply.ok(stats);
        });
        service.route("GET", SERVER + "/websocket", r -> Reply.ok(Map.of("token", newId("ws"),
                "socket", service.url("/api/servers/" + str(h.server(r), "identifier") + "/ws").replace("http", "ws"))));
        service.route("POST", SERVER + "/power", r -> {
            JsonObject s = h.server(r);
            switch (str(body(r), "signal")) {
                case "start", "restart" -> {
                    s.addProperty("state", "running");
                    s.addProperty("startedAt", now());
                }
                case "stop", "kill" -> s.addProperty("state", "offline");
                default -> throw new Refused(400, "Unknown signal " + str(body(r), "signal"));
            }
            return Reply.ok(view(s));
        });
        service.route("POST", SERVER + "/command", r -> {
            JsonObject s = h.server(r);
            if (!"running".equals(str(s, "state"))) throw new Refused(409, "Server is not running");
            list(s, "console").add(str(body(r), "command"));
            return Reply.ok(view(s));
        });
        service.route("GET", SERVER + "/config", r -> {
            JsonObject s = h.server(r);
            JsonObject config = new JsonObject();
            config.add("startup", s.get("startup"));
            config.add("docker_image", s.get("docker_image"));
            config.add("variables", s.get("variables"));
            return Reply.ok(config);
        });
        service.route("PUT", SERVER + "/config/variable", r -> {
            JsonObject variables = h.server(r).getAsJsonObject("variables");
            if (!variables.has(str(body(r), "key"))) throw new Refused(404, "No variable " + str(body(r), "key"));
            variables.addProperty(str(body(r), "key"), str(body(r), "value"));
            return Reply.ok(variables);
        });
        service.route("POST", SERVER + "/docker-image", r -> h.set(r, "docker_image", str(body(r), "docker_image")));
        service.route("POST", SERVER + "/rename", r -> h.set(r, "name", str(body(r), "name")));
        service.route("POST", SERVER + "/reinstall", r -> {
            h.server(r).addProperty("reinstalledAt", now());
            return h.set(r, "state", "offline");
        });

        h.registerFiles();
        h.registerBackups();
        h.registerUsersAndPorts();
        h.registerExtras();
        h.registerProxyAndBilling();
    }

    private void registerFiles() {
        service.route("GET", SERVER + "/files/list", r -> {
            JsonObject files = files(server(r));
            String dir = path(r.query("directory", "/"), "");
            if (!dir.equals("/") && !files.has(dir)) throw new Refused(404, "No directory " + dir);
            JsonArray list = new JsonArray();
            for (String path : files.keySet()) {
                if (!parent(path).equals(dir) || path.equals("/")) continue;
                JsonObject entry = files.getAsJsonObject(path);
                JsonObject attributes = new JsonObject();
                attributes.addProperty("name", name(path));
                attributes.addProperty("mode", str(entry, "mode"));
                attributes.addProperty("size", bytes(entry).length);
                attributes.addProperty("is_file", !entry.has("directory"));
                attributes.addProperty("is_symlink", false);
                attributes.addProperty("mimetype", entry.has("directory") ? "inode/directory" : "application/octet-stream");
                attributes.addProperty("modified_at", str(entry, "modified_at"));
                list.add(attributes);
            }
            return Reply.ok(list);
        });
        service.route("GET", SERVER + "/files/content", r -> new Reply(200, "text/plain", file(server(r), path(r.query("path", ""), ""))));
        service.route("GET", SERVER + "/files/download", r -> Reply.ok(Map.of("url", link(file(server(r), path(r.query("path", ""), ""))))));
        service.route("POST", SERVER + "/files/write", r -> {
            put(files(server(r)), path(r.query("path", ""), ""), r.body());
            return Reply.ok(Map.of());
        });
        service.route("POST", SERVER + "/files/create-folder", r -> {
            mkdirs(files(server(r)), path(str(body(r), "root"), str(body(r), "name")));
            return Reply.ok(Map.of());
        });
        service.route("POST", SERVER + "/files/rename", r -> {
            JsonObject files = files(server(r));
            for (JsonElement item : body(r).getAsJsonArray("files")) {
                String from = path(str(body(r), "root"), str(item.getAsJsonObject(), "from"));
                String to = path(str(body(r), "root"), str(item.getAsJsonObject(), "to"));
                if (!files.has(from)) throw new Refused(404, "No file " + from);
                mkdirs(files, parent(to));
                for (String path : under(files, from)) files.add(to + path.substring(from.length()), files.remove(path));
            }
            return Reply.ok(Map.of());
        });
        service.route("POST", SERVER + "/files/copy", r -> {
            JsonObject files = files(server(r));
            String source = path(str(body(r), "location"), "");
            byte[] data = file(server(r), source);
            String name = name(source);
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            String copy = path(parent(source), name.substring(0, dot) + " copy" + name.substring(dot));
            for (int n = 2; files.has(copy); n++) copy = path(parent(source), name.substring(0, dot) + " copy " + n + name.substring(dot));
            put(files, copy, data);
            return Reply.ok(Map.of("name", name(copy)));
        });
        service.route("POST", SERVER + "/files/chmod", r -> {
            JsonObject files = files(server(r));
            for (JsonElement item : body(r).getAsJsonArray("files")) {
                String path = path(str(body(r), "root"), str(item.getAsJsonObject(), "file"));
                if (!files.has(path)) throw new Refused(404, "No file " + path);
                files.getAsJsonObject(path).addProperty("mode", str(item.getAsJsonObject(), "mode"));
            }
            return Reply.ok(Map.of());
        });
        service.route("POST", SERVER + "/files/compress", r -> {
            JsonObject files = files(server(r));
            String root = path(str(body(r), "root"), "");
            List<String> paths = new ArrayList<>();
            for (JsonElement name : body(r).getAsJsonArray("files")) paths.addAll(under(files, path(root, name.getAsString())));
            String archive = path(root, "archive-" + now().replace(':', '-') + ".zip");
            put(files, archive, zip(files, root, paths));
            return Reply.ok(Map.of("name", name(archive)));
        });
        service.route("POST", SERVER + "/files/decompress", r -> {
            JsonObject files = files(server(r));
            String root = path(str(body(r), "root"), "");
            try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(file(server(r), path(root, str(body(r), "file")))))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    if (entry.isDirectory()) mkdirs(files, path(root, entry.getName()));
                    else put(files, path(root, entry.getName()), in.readAllBytes());
                }
            }
            return Reply.ok(Map.of());
        });
        service.route("POST", SERVER + "/files/delete", r -> {
            JsonObject files = files(server(r));
            for (JsonElement name : body(r).getAsJsonArray("files")) {
                under(files, path(str(body(r), "root"), name.getAsString())).forEach(files::remove);
            }
            return Reply.ok(Map.of());
        });
        service.route("POST", SERVER + "/files/pull", r -> {
            JsonObject s = server(r);
            String url = str(body(r), "url");
            String filename = str(body(r), "filename").isBlank() ? name(URI.create(url).getPath()) : str(body(r), "filename");
            String target = path(str(body(r), "directory"), filename);
            put(files(s), target, fetch(url));
            return Reply.ok(Map.of("name", filename));
        });
        service.publicRoute("GET", "/api/downloads/(?<token>[^/]+)", r -> {
            byte[] data = links.get(r.param("token"));
            if (data == null) throw new Refused(404, "Unknown link");
            return Reply.bytes(data);
        });
    }

    private void registerBackups() {
        String backup = SERVER + "/backups/(?<uuid>[^/]+)";
        service.route("GET", SERVER + "/backups", r -> Reply.ok(list(server(r), "backups").asList().stream().map(b -> withoutFiles(b.getAsJsonObject())).toList()));
        service.route("POST", SERVER + "/backups", r -> {
            JsonObject s = server(r);
            JsonObject request = body(r);
            JsonObject snapshot = new JsonObject();
            JsonArray ignored = request.has("ignored") && request.get("ignored").isJsonArray() ? request.getAsJsonArray("ignored") : new JsonArray();
            for (String path : files(s).keySet()) {
                if (ignored.asList().stream().noneMatch(i -> path.equals(path("/", i.getAsString())) || path.startsWith(path("/", i.getAsString()) + "/"))) {
                    snapshot.add(path, files(s).get(path).deepCopy());
                }
            }
            JsonObject b = new JsonObject();
            b.addProperty("uuid", newId("backup"));
            b.addProperty("name", str(request, "name").isBlank() ? "Backup at " + now() : str(request, "name"));
            b.add("ignored_files", ignored);
            b.addProperty("is_locked", request.has("isLocked") && request.get("isLocked").getAsBoolean());
            b.addProperty("is_successful", true);
            b.addProperty("bytes", zip(snapshot, "/", new ArrayList<>(snapshot.keySet())).length);
            b.addProperty("created_at", now());
            b.addProperty("completed_at", now());
            b.add("files", snapshot);
            list(s, "backups").add(b);
            return Reply.ok(withoutFiles(b));
        });
        service.route("DELETE", backup, r -> {
            JsonObject b = find(list(server(r), "backups"), "uuid", r.param("uuid"));
            if (b.get("is_locked").getAsBoolean()) throw new Refused(409, "Backup is locked");
            list(server(r), "backups").remove(b);
            return new Reply(204, "application/json", new byte[0]);
        });
        service.route("POST", backup + "/lock", r -> {
            JsonObject b = find(list(server(r), "backups"), "uuid", r.param("uuid"));
            b.addProperty("is_locked", !b.get("is_locked").getAsBoolean());
            return Reply.ok(withoutFiles(b));
        });
        service.route("POST", backup + "/restore", r -> {
            JsonObject s = server(r);
            JsonObject snapshot = find(list(s, "backups"), "uuid", r.param("uuid")).getAsJsonObject("files");
            if (body(r).has("truncate") && body(r).get("truncate").getAsBoolean()) s.add("files", new JsonObject());
            for (String path : snapshot.keySet()) files(s).add(path, snapshot.get(path).deepCopy());
            return Reply.ok(Map.of());
        });
        service.route("GET", backup + "/download", r -> {
            JsonObject snapshot = find(list(server(r), "backups"), "uuid", r.param("uuid")).getAsJsonObject("files");
            return Reply.ok(Map.of("url", link(zip(snapshot, "/", new ArrayList<>(snapshot.keySet())))));
        });
    }

    private void registerUsersAndPorts() {
        service.route("GET", "/api/system/permissions", r -> Reply.ok(service.state.get("systemPermissions")));
        service.route("GET", SERVER + "/users", r -> Reply.ok(list(server(r), "subusers")));
        service.route("POST", SERVER + "/users", r -> {
            JsonObject s = server(r);
            String email = str(body(r), "email");
            JsonObject user = where(service.array("users"), "email", email).stream().findFirst()
                    .orElseThrow(() -> new Refused(422, "No account with the email " + email));
            if (str(user, "id").equals(str(s, "ownerId")) || !where(list(s, "subusers"), "email", email).isEmpty()) {
                throw new Refused(409, email + " already has access");
            }
            JsonObject subuser = new JsonObject();
            subuser.addProperty("uuid", newId("sub"));
            subuser.addProperty("username", str(user, "username"));
            subuser.addProperty("email", email);
            subuser.add("permissions", body(r).get("permissions"));
            subuser.addProperty("created_at", now());
            list(s, "subusers").add(subuser);
            return Reply.ok(subuser);
        });
        service.route("POST", SERVER + "/users/(?<uuid>[^/]+)", r -> {
            JsonObject subuser = find(list(server(r), "subusers"), "uuid", r.param("uuid"));
            subuser.add("permissions", body(r).get("permissions"));
            return Reply.ok(subuser);
        });
        service.route("DELETE", SERVER + "/users/(?<uuid>[^/]+)", r -> {
            list(server(r), "subusers").remove(find(list(server(r), "subusers"), "uuid", r.param("uuid")));
            return new Reply(204, "application/json", new byte[0]);
        });
        service.route("GET", SERVER + "/allocations", r -> Reply.ok(list(server(r), "allocations")));
        service.route("POST", SERVER + "/allocations", r -> {
            JsonArray allocations = list(server(r), "allocations");
            int id = 0;
            int port = 25564;
            for (JsonElement a : allocations) {
                id = Math.max(id, a.getAsJsonObject().get("id").getAsInt());
                port = Math.max(port, a.getAsJsonObject().get("port").getAsInt());
            }
            JsonObject allocation = new JsonObject();
            allocation.addProperty("id", id + 1);
            allocation.addProperty("ip", "127.0.0.1");
            allocation.addProperty("port", port + 1);
            allocation.addProperty("notes", "");
            allocation.addProperty("is_default", allocations.isEmpty());
            allocations.add(allocation);
            return Reply.ok(allocation);
        });
        String allocation = SERVER + "/allocations/(?<allocation>\\d+)";
        service.route("POST", allocation, r -> {
            JsonObject a = find(list(server(r), "allocations"), "id", r.param("allocation"));
            a.addProperty("notes", str(body(r), "notes"));
            if (body(r).get("primary").getAsBoolean()) {
                for (JsonElement other : list(server(r), "allocations")) other.getAsJsonObject().addProperty("is_default", other == a);
            }
            return Reply.ok(a);
        });
        service.route("DELETE", allocation, r -> {
            JsonObject a = find(list(server(r), "allocations"), "id", r.param("allocation"));
            if (a.get("is_default").getAsBoolean()) throw new Refused(400, "The primary port cannot be removed");
            list(server(r), "allocations").remove(a);
            return new Reply(204, "application/json", new byte[0]);
        });
    }

    private void registerExtras() {
        service.route("POST", "/api/sftp/token", r -> {
            JsonObject s = find(service.array("servers"), "identifier", str(body(r), "server"));
            if (!canSee(s, r.user())) throw new Refused(404, "Not found");
            return Reply.ok(Map.of("token", newId("sftp"), "username", str(r.user(), "username") + "." + str(s, "identifier"),
                    "expiresAt", Instant.now().plus(Duration.ofMinutes(15)).toString()));
        });
        service.route("GET", SERVER + "/resync/config", r -> {
            JsonObject s = server(r);
            return Reply.ok(Map.of("serverId", str(s, "identifier"), "provisioned", s.has("resyncKey"), "endpoint", service.url("/api")));
        });
        service.route("GET", SERVER + "/resync/api-key", r -> {
            JsonObject s = server(r);
            if (!s.has("resyncKey")) throw new Refused(404, "ReSync is not provisioned");
            return Reply.ok(Map.of("apiKey", str(s, "resyncKey")));
        });
        service.route("POST", SERVER + "/resync/provision", r -> {
            JsonObject s = server(r);
            boolean fresh = !s.has("resyncKey");
            if (fresh) s.addProperty("resyncKey", newId("rsk"));
            return Reply.ok(Map.of("success", true, "message", fresh ? "Provisioned" : "Already provisioned", "apiKey", str(s, "resyncKey")));
        });
        service.route("POST", "/api/servers/modpacks/preflight", r -> {
            JsonObject request = body(r);
            if (str(request, "downloadUrl").isBlank()) throw new Refused(400, "downloadUrl is required");
            JsonObject resolution = request.deepCopy();
            resolution.addProperty("resolutionId", newId("res"));
            resolution.addProperty("fileName", name(URI.create(str(request, "downloadUrl")).getPath()));
            service.array("modpackResolutions").add(resolution);
            return Reply.ok(resolution);
        });
        service.route("POST", SERVER + "/modpack/install", r -> {
            JsonObject s = server(r);
            JsonObject request = body(r);
            put(files(s), path("/", name(URI.create(str(request, "downloadUrl")).getPath())), fetch(str(request, "downloadUrl")));
            for (String key : List.of("minecraftVersion", "software")) {
                if (request.has(key)) s.getAsJsonObject("variables").addProperty(key.equals("software") ? "SOFTWARE" : "MINECRAFT_VERSION", str(request, key));
            }
            s.add("modpack", request);
            return Reply.ok(view(s));
        });
    }

    private void registerProxyAndBilling() {
        JsonArray domains = service.array("proxyDomains");
        JsonArray tunnels = service.array("proxyTunnels");
        service.route("GET", "/api/reproxy/domains", r -> Reply.ok(where(domains, "userId", str(r.user(), "id"))));
        service.route("POST", "/api/reproxy/domains", r -> {
            String subdomain = str(body(r), "subdomain").toLowerCase(java.util.Locale.ROOT);
            if (!subdomain.matches("[a-z0-9-]{3,32}")) throw new Refused(400, "A subdomain has 3 to 32 letters, digits or dashes");
            if (!where(domains, "subdomain", subdomain).isEmpty()) throw new Refused(409, "Subdomain " + subdomain + " is taken");
            JsonObject domain = new JsonObject();
            domain.addProperty("id", newId("dom"));
            domain.addProperty("userId", str(r.user(), "id"));
            domain.addProperty("subdomain", subdomain);
            domain.addProperty("hostname", subdomain + ".proxy.example.test");
            domain.addProperty("createdAt", now());
            domains.add(domain);
            return Reply.ok(domain);
        });
        service.route("DELETE", "/api/reproxy/domains/(?<id>[^/]+)", r -> {
            JsonObject domain = own(domains, r);
            if (where(tunnels, "domainId", str(domain, "id")).stream().anyMatch(t -> "ACTIVE".equals(str(t, "status")))) {
                throw new Refused(409, "Stop the domain's tunnel first");
            }
            domains.remove(domain);
            return new Reply(204, "application/json", new byte[0]);
        });
        service.route("GET", "/api/reproxy/summary", r -> {
            List<JsonObject> own = where(tunnels, "userId", str(r.user(), "id"));
            return Reply.ok(Map.of("domains", where(domains, "userId", str(r.user(), "id")).size(),
                    "tunnels", own.size(), "activeTunnels", own.stream().filter(t -> "ACTIVE".equals(str(t, "status"))).count()));
        });
        service.route("POST", "/api/reproxy/tunnels/start", r -> {
            JsonObject request = body(r);
            JsonObject domain = find(domains, "id", str(request, "domainId"));
            if (!str(domain, "userId").equals(str(r.user(), "id"))) throw new Refused(404, "Not found");
            int port = request.get("localPort").getAsInt();
            if (port < 1 || port > 65535) throw new Refused(400, "Port out of range");
            if (where(tunnels, "domainId", str(domain, "id")).stream().anyMatch(t -> "ACTIVE".equals(str(t, "status")))) {
                throw new Refused(409, "The domain already has an active tunnel");
            }
            JsonObject tunnel = new JsonObject();
            tunnel.addProperty("id", newId("tun"));
            tunnel.addProperty("userId", str(r.user(), "id"));
            tunnel.addProperty("domainId", str(domain, "id"));
            tunnel.addProperty("localPort", port);
            tunnel.addProperty("protocol", str(request, "protocol"));
            tunnel.addProperty("publicAddress", str(domain, "hostname"));
            tunnel.addProperty("status", "ACTIVE");
            tunnel.addProperty("startedAt", now());
            tunnels.add(tunnel);
            return Reply.ok(Map.of("tunnel", tunnel, "token", newId("tunnel-token")));
        });
        service.route("GET", "/api/reproxy/tunnels", r -> Reply.ok(where(tunnels, "userId", str(r.user(), "id"))));
        service.route("GET", "/api/reproxy/tunnels/(?<id>[^/]+)", r -> Reply.ok(own(tunnels, r)));
        service.route("POST", "/api/reproxy/tunnels/(?<id>[^/]+)/stop", r -> {
            JsonObject tunnel = own(tunnels, r);
            tunnel.addProperty("status", "STOPPED");
            tunnel.addProperty("stoppedAt", now());
            return Reply.ok(tunnel);
        });

        JsonArray checkouts = service.array("checkouts");
        service.route("GET", "/api/plans", r -> Reply.ok(service.array("plans")));
        service.route("POST", "/api/billing/checkout", r -> {
            JsonObject request = body(r);
            if (!request.has("customMemoryMb")) find(service.array("plans"), "name", str(request, "plan"));
            JsonObject checkout = request.deepCopy();
            checkout.addProperty("id", newId("co"));
            checkout.addProperty("userId", str(r.user(), "id"));
            checkout.addProperty("status", "unpaid");
            checkout.addProperty("url", service.url("/billing/checkout/" + str(checkout, "id")));
            checkout.addProperty("createdAt", now());
            checkouts.add(checkout);
            return Reply.ok(Map.of("id", str(checkout, "id"), "url", str(checkout, "url"), "status", "unpaid"));
        });
        service.publicRoute("GET", "/billing/checkout/(?<id>[^/]+)", r -> Reply.ok(find(checkouts, "id", r.param("id"))));
        service.route("GET", "/api/billing/pending-modpack-installs", r -> {
            JsonArray pending = new JsonArray();
            for (JsonObject checkout : where(checkouts, "userId", str(r.user(), "id"))) {
                if (!"unpaid".equals(str(checkout, "status")) || !checkout.has("pendingModpackInstall")) continue;
                JsonObject install = checkout.getAsJsonObject("pendingModpackInstall").deepCopy();
                install.addProperty("checkoutId", str(checkout, "id"));
                pending.add(install);
            }
            return Reply.ok(pending);
        });
    }

    /** The server named in the path, if the caller may see it (404 otherwise). */
    private JsonObject server(Request r) {
        JsonObject s = find(service.array("servers"), "identifier", r.param("id"));
        if (!canSee(s, r.user())) throw new Refused(404, "Not found: " + r.param("id"));
        return s;
    }

    private Reply set(Request r, String field, String value) {
        if (value.isBlank()) throw new Refused(400, field + " is required");
        JsonObject s = server(r);
        s.addProperty(field, value);
        return Reply.ok(view(s));
    }

    private static boolean canSee(JsonObject server, JsonObject user) {
        return str(server, "ownerId").equals(str(user, "id")) || !where(list(server, "subusers"), "email", str(user, "email")).isEmpty();
    }

    /** The server as lists show it, without its files, backups and keys. */
    private static JsonObject view(JsonObject server) {
        JsonObject view = new JsonObject();
        for (String field : List.of("identifier", "name", "ownerId", "state", "node", "docker_image")) view.add(field, server.get(field));
        return view;
    }

    private static JsonObject own(JsonArray items, Request r) {
        JsonObject item = find(items, "id", r.param("id"));
        if (!str(item, "userId").equals(str(r.user(), "id"))) throw new Refused(404, "Not found");
        return item;
    }

    private static JsonObject body(Request r) {
        return r.json().getAsJsonObject();
    }

    private static JsonArray list(JsonObject server, String key) {
        if (!server.has(key)) server.add(key, new JsonArray());
        return server.getAsJsonArray(key);
    }

    private static JsonObject files(JsonObject server) {
        if (!server.has("files")) server.add("files", new JsonObject());
        return server.getAsJsonObject("files");
    }

    private static JsonObject withoutFiles(JsonObject backup) {
        JsonObject copy = backup.deepCopy();
        copy.remove("files");
        return copy;
    }

    private String link(byte[] data) {
        String token = newId("dl");
        links.put(token, data);
        return service.url("/api/downloads/" + token);
    }

    /** Fetches with the state lock released, since the URL may be one of this service's own links. */
    private byte[] fetch(String url) throws Exception {
        HttpResponse<byte[]> response = service.outsideLock(() ->
                HTTP.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray()));
        if (response.statusCode() != 200) throw new Refused(502, "Download failed with status " + response.statusCode());
        return response.body();
    }

    private static byte[] file(JsonObject server, String path) {
        JsonObject entry = files(server).getAsJsonObject(path);
        if (entry == null || entry.has("directory")) throw new Refused(404, "No file " + path);
        return bytes(entry);
    }

    private static byte[] bytes(JsonObject entry) {
        return str(entry, "content").getBytes(ISO_8859_1);
    }

    private static void put(JsonObject files, String path, byte[] data) {
        mkdirs(files, parent(path));
        JsonObject entry = new JsonObject();
        entry.addProperty("content", new String(data, ISO_8859_1));
        entry.addProperty("mode", "644");
        entry.addProperty("modified_at", now());
        files.add(path, entry);
    }

    private static void mkdirs(JsonObject files, String dir) {
        for (; !dir.equals("/") && !files.has(dir); dir = parent(dir)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("directory", true);
            entry.addProperty("mode", "755");
            entry.addProperty("modified_at", now());
            files.add(dir, entry);
        }
    }

    /** The path and everything below it. */
    private static List<String> under(JsonObject files, String path) {
        return files.keySet().stream().filter(p -> p.equals(path) || p.startsWith(path.equals("/") ? "/" : path + "/")).toList();
    }

    /** root joined with name as an absolute path without ".", ".." or empty parts. */
    private static String path(String root, String name) {
        Deque<String> parts = new ArrayDeque<>();
        for (String part : (root + "/" + name).split("/")) {
            if (part.equals("..")) parts.pollLast();
            else if (!part.isEmpty() && !part.equals(".")) parts.add(part);
        }
        return "/" + String.join("/", parts);
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A zip of the files among paths, named relative to base. */
    private static byte[] zip(JsonObject files, String base, List<String> paths) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, UTF_8)) {
            for (String path : paths) {
                if (files.getAsJsonObject(path).has("directory")) continue;
                zip.putNextEntry(new ZipEntry(path.substring(base.equals("/") ? 1 : base.length() + 1)));
                zip.write(bytes(files.getAsJsonObject(path)));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
