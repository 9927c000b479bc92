// Stand-in for the resource provider's web API (served under /modrinth; not available here); see ServiceStandIn.
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Routes of the service stand-in (see ServiceStandIn) that stand in for a Modrinth-style resource
 * API (v2 paths under /modrinth). State key "modrinth": users, projects (author = user id) and
 * versions (project_id, game_versions, loaders, date_published, files). Links to icons, avatars
 * and version files point back here; those files are made on request (PNG images, zip archives).
 */
final class ModrinthRoutes {

    static void register(ServiceStandIn service) {
        JsonObject data = service.state.getAsJsonObject("modrinth");
        String base = "/modrinth";
        service.publicRoute("GET", base + "/v2/user/(?<id>[^/]+)", request -> {
            JsonObject user = findUser(data, request.param("id"));
            if (user == null) return ServiceStandIn.Reply.error(404, "User not found");
            JsonObject copy = user.deepCopy();
            copy.addProperty("avatar_url", link(service, "/images/" + user.get("id").getAsString() + ".png"));
            return ServiceStandIn.Reply.ok(copy);
        });
        service.publicRoute("GET", base + "/v2/user/(?<id>[^/]+)/projects", request -> {
            JsonObject user = findUser(data, request.param("id"));
            if (user == null) return ServiceStandIn.Reply.error(404, "User not found");
            JsonArray projects = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("projects")) {
                JsonObject project = element.getAsJsonObject();
                if (!project.get("author").getAsString().equals(user.get("id").getAsString())) continue;
                JsonObject copy = project.deepCopy();
                copy.addProperty("icon_url", link(service, "/images/" + project.get("id").getAsString() + ".png"));
                projects.add(copy);
            }
            return ServiceStandIn.Reply.ok(projects);
        });
        // Versions matching any of the requested game versions and any of the loaders, newest first.
        service.publicRoute("GET", base + "/v2/project/(?<id>[^/]+)/version", request -> {
            // Only game_versions and loaders filter this list; other query parameters the provider
            // accepts, such as featured, are ignored here.
            JsonArray gameVersions = JsonParser.parseString(request.query("game_versions", "[]")).getAsJsonArray();
            JsonArray loaders = JsonParser.parseString(request.query("loaders", "[]")).getAsJsonArray();
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : data.getAsJsonArray("versions")) {
                JsonObject version = element.getAsJsonObject();
                // Only an exact project id matches, so a slug or an unknown project gives an empty
                // list with status 200, where the provider also accepts a slug and answers 404 for
                // an unknown project.
                if (!version.get("project_id").getAsString().equals(request.param("id"))) continue;
                if (!matches(gameVersions, version.getAsJsonArray("game_versions")) || !matches(loaders, version.getAsJsonArray("loaders"))) continue;
                JsonObject copy = version.deepCopy();
                for (JsonElement file : copy.getAsJsonArray("files")) {
                    file.getAsJsonObject().addProperty("url", link(service, "/files/" + version.get("id").getAsString() + "/" + file.getAsJsonObject().get("filename").getAsString()));
                }
                found.add(copy);
            }
            found.sort(Comparator.comparing((JsonObject v) -> v.get("date_published").getAsString()).reversed());
            JsonArray result = new JsonArray();
            found.forEach(result::add);
            return ServiceStandIn.Reply.ok(result);
        });
        // A version file: a zip holding a small descriptor of the project and version. Each
        // download counts towards the project's downloads.
        service.publicRoute("GET", base + "/files/(?<version>[^/]+)/(?<file>[^/]+)", request -> {
            for (JsonElement element : data.getAsJsonArray("versions")) {
                JsonObject version = element.getAsJsonObject();
                if (!version.get("id").getAsString().equals(request.param("version"))) continue;
                for (JsonElement file : version.getAsJsonArray("files")) {
                    if (!file.getAsJsonObject().get("filename").getAsString().equals(request.param("file"))) continue;
                    JsonObject project = findById(data.getAsJsonArray("projects"), version.get("project_id").getAsString());
                    project.addProperty("downloads", project.get("downloads").getAsLong() + 1);
                    JsonObject descriptor = new JsonObject();
                    descriptor.addProperty("id", project.get("slug").getAsString());
                    descriptor.addProperty("version", version.get("version_number").getAsString());
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                        zip.putNextEntry(new ZipEntry("datapack".equals(project.get("project_type").getAsString()) ? "pack.mcmeta" : "fabric.mod.json"));
                        zip.write(descriptor.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    return ServiceStandIn.Reply.bytes(bytes.toByteArray());
                }
            }
            return ServiceStandIn.Reply.error(404, "File not found");
        });
        // A 64x64 image in a colour taken from the name, for avatars and icons.
        service.publicRoute("GET", base + "/images/(?<name>[^/]+)\\.png", request -> {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(request.param("name").hashCode() & 0xFFFFFF));
            graphics.fillRect(0, 0, 64, 64);
            graphics.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bytes);
            return ServiceStandIn.Reply.bytes(bytes.toByteArray());
        });
    }

    private static String link(ServiceStandIn service, String path) {
        return "http://127.0.0.1:" + service.port() + "/modrinth" + path;
    }

    /** By id, or by username ignoring case. */
    private static JsonObject findUser(JsonObject data, String idOrName) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("id").getAsString().equals(idOrName) || user.get("username").getAsString().equalsIgnoreCase(idOrName)) return user;
        }
        return null;
    }

    private static JsonObject findById(JsonArray items, String id) {
        for (JsonElement element : items) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    /** An empty request matches everything; otherwise any shared value matches. */
    private static boolean matches(JsonArray requested, JsonArray offered) {
        if (requested.isEmpty()) return true;
        for (JsonElement value : requested) {
            if (offered.contains(value)) return true;
        }
        return false;
    }
}
