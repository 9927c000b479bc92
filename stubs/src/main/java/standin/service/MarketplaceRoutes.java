// Stand-in for the web service the app talks to (not available here); see ServiceStandIn.
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import standin.service.ServiceStandIn.Refused;
import standin.service.ServiceStandIn.Reply;
import standin.service.ServiceStandIn.Request;

import static standin.service.ServiceStandIn.newId;
import static standin.service.ServiceStandIn.now;
import static standin.service.ServiceStandIn.str;

/**
 * Stands in for the service's marketplace, media, report and release routes (see
 * ServiceStandIn). State keys: marketplaces, listings, listingVersions, media (uploads kept as
 * base64), reactions, reports, releases; reviews add to notifications. Public reads see approved
 * listings and versions only; the control routes show the caller's own listings, or all of them to
 * an admin. Listing and version status: DRAFT on create, PENDING on submit, then whatever an admin
 * review sets.
 */
final class MarketplaceRoutes {
    private static final String MP = "/api/marketplaces/(?<mp>[^/]+)";
    private static final String LISTING = MP + "/listings/(?<slug>[^/]+)";
    private static final String CONTROL = MP + "/control/listings";
    private static final String VERSION = LISTING + "/versions/(?<id>[^/]+)";
    private static final Set<String> TYPES = Set.of("RESYNC_EXTENSION", "RESYNC_CONTENT", "FLOW", "UI", "TAB_LIST", "SCOREBOARD", "CUSTOM_CONTENT", "TEMPLATE", "TOOL");
    private static final Set<String> CONTENT_TYPES = Set.of("RESYNC_CONTENT", "FLOW", "UI", "TAB_LIST", "SCOREBOARD", "CUSTOM_CONTENT");
    private static final Set<String> REVIEW_STATUSES = Set.of("APPROVED", "REJECTED", "DEPRECATED", "YANKED", "SECURITY_YANKED", "ARCHIVED");

    private final ServiceStandIn service;

    private MarketplaceRoutes(ServiceStandIn service) {
        this.service = service;
    }

    static void register(ServiceStandIn service) {
        MarketplaceRoutes routes = new MarketplaceRoutes(service);
        service.publicRoute("GET", "/api/marketplaces", r -> Reply.ok(service.array("marketplaces")));
        service.publicRoute("GET", "/api/releases/resync", r -> Reply.ok(service.array("releases")));
        service.publicRoute("POST", "/api/marketplaces/manifest/validate", routes::validateManifest);
        service.route("POST", "/api/marketplaces/reports", routes::report);
        service.route("POST", "/api/media", routes::uploadMedia);
        service.publicRoute("GET", "/api/media/(?<id>[^/]+)/download", r -> Reply.bytes(routes.fileOf(r.param("id"))));
        service.publicRoute("GET", MP, r -> Reply.ok(routes.marketplace(r)));
        service.publicRoute("GET", MP + "/listings", r -> routes.page(r, l -> "APPROVED".equals(str(l, "status")) && "PUBLIC".equals(str(l, "visibility"))));
        service.route("POST", MP + "/listings", routes::createListing);
        service.route("GET", CONTROL, r -> routes.page(r, l -> canManage(r.user(), l)));
        service.route("GET", CONTROL + "/(?<slug>[^/]+)", r -> Reply.ok(routes.managed(r)));
        service.route("GET", CONTROL + "/(?<slug>[^/]+)/versions", r -> Reply.ok(routes.versionsOf(routes.managed(r), v -> true)));
        service.publicRoute("GET", LISTING, r -> Reply.ok(routes.approved(r)));
        service.route("PATCH", LISTING, routes::updateListing);
        service.route("POST", LISTING + "/submit", r -> Reply.ok(routes.setStatus(routes.managed(r), "PENDING")));
        service.route("PATCH", LISTING + "/review", routes::reviewListing);
        service.route("GET", LISTING + "/me", routes::userState);
        service.route("POST", LISTING + "/like", r -> routes.react(r, "LIKE"));
        service.route("POST", LISTING + "/follow", r -> routes.react(r, "FOLLOW"));
        service.publicRoute("GET", LISTING + "/media", r -> Reply.ok(routes.visible(r).getAsJsonArray("media")));
        service.route("POST", LISTING + "/media", routes::attachMedia);
        service.publicRoute("GET", LISTING + "/versions", r -> Reply.ok(routes.versionsOf(routes.approved(r), v -> "APPROVED".equals(str(v, "status")))));
        service.route("POST", LISTING + "/versions", routes::createVersion);
        // The latest routes come before the by-id ones, which would take "latest" for an id.
        service.publicRoute("GET", LISTING + "/versions/latest", r -> Reply.ok(routes.latest(r)));
        service.publicRoute("GET", LISTING + "/versions/latest/link", r -> routes.link(r, routes.latest(r)));
        service.publicRoute("GET", VERSION + "/link", routes::versionLink);
        service.publicRoute("GET", VERSION + "/download", routes::download);
        service.route("POST", VERSION + "/submit", r -> Reply.ok(routes.setStatus(routes.version(routes.managed(r), r.param("id")), "PENDING")));
        service.route("PATCH", VERSION + "/review", routes::reviewVersion);
    }

    // Listings

    /** One page of this marketplace's listings passing the filter, newest first, filtered by type, status and query. */
    private Reply page(Request r, Predicate<JsonObject> allowed) {
        String mp = slugParam(r, "mp");
        marketplace(r);
        String type = r.query("type", "");
        String status = r.query("status", "");
        String query = r.query("q", "").toLowerCase(Locale.ROOT);
        List<JsonObject> matches = objects("listings").stream()
                .filter(l -> mp.equals(str(l, "marketplaceSlug")) && allowed.test(l))
                .filter(l -> type.isBlank() || type.equalsIgnoreCase(str(l, "type")))
                .filter(l -> status.isBlank() || status.equalsIgnoreCase(str(l, "status")))
                .filter(l -> query.isBlank() || (str(l, "title") + " " + str(l, "summary") + " " + str(l, "tagsText")).toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing((JsonObject l) -> str(l, "updatedAt")).reversed())
                .toList();
        int page = Math.max(0, Integer.parseInt(r.query("page", "0")));
        int size = Math.max(1, Integer.parseInt(r.query("size", "20")));
        JsonObject result = new JsonObject();
        JsonArray data = new JsonArray();
        matches.stream().skip((long) page * size).limit(size).forEach(data::add);
        result.add("data", data);
        result.addProperty("page", page);
        result.addProperty("size", size);
        result.addProperty("total", matches.size());
        return Reply.ok(result);
    }

    private Reply createListing(Request r) {
        String mp = marketplace(r).get("slug").getAsString();
        JsonObject body = r.json().getAsJsonObject();
        for (String field : List.of("title", "slug", "summary")) {
            if (str(body, field).isBlank()) throw new Refused(400, field + " is required");
        }
        if (!TYPES.contains(str(body, "type"))) throw new Refused(400, "Unknown type " + str(body, "type"));
        if (find(mp, str(body, "slug")) != null) throw new Refused(409, "Slug already taken");
        JsonObject listing = new JsonObject();
        listing.addProperty("id", newId("l"));
        listing.addProperty("slug", str(body, "slug"));
        listing.addProperty("marketplaceSlug", mp);
        copyFields(body, listing);
        if (str(listing, "visibility").isBlank()) listing.addProperty("visibility", "PUBLIC");
        listing.addProperty("status", "DRAFT");
        listing.addProperty("downloadCount", 0);
        listing.addProperty("likeCount", 0);
        listing.addProperty("followCount", 0);
        JsonObject author = new JsonObject();
        for (String field : List.of("id", "username", "displayName")) author.add(field, r.user().get(field));
        listing.add("author", author);
        listing.add("media", new JsonArray());
        listing.addProperty("createdAt", now());
        listing.addProperty("updatedAt", now());
        service.array("listings").add(listing);
        return Reply.json(201, listing);
    }

    /** Fields left out of the request stay as they are; the slug is not changed. */
    private Reply updateListing(Request r) {
        JsonObject listing = managed(r);
        JsonObject body = r.json().getAsJsonObject();
        if (body.has("type") && !TYPES.contains(str(body, "type"))) throw new Refused(400, "Unknown type " + str(body, "type"));
        copyFields(body, listing);
        listing.addProperty("updatedAt", now());
        return Reply.ok(listing);
    }

    private Reply reviewListing(Request r) {
        JsonObject listing = find(slugParam(r, "mp"), slugParam(r, "slug"));
        String status = reviewStatus(r, listing);
        setStatus(listing, status);
        notifyAuthor(listing, "Listing " + status.toLowerCase(Locale.ROOT).replace('_', ' '),
                "Your listing " + str(listing, "title") + " was reviewed: " + status + noteOf(r));
        return Reply.ok(listing);
    }

    private Reply userState(Request r) {
        JsonObject listing = found(r);
        boolean author = isAuthor(r.user(), listing);
        JsonObject result = new JsonObject();
        result.addProperty("liked", hasReaction(listing, r.user(), "LIKE"));
        result.addProperty("followed", hasReaction(listing, r.user(), "FOLLOW"));
        result.addProperty("owner", author);
        result.addProperty("publisher", author);
        result.addProperty("canManage", canManage(r.user(), listing));
        return Reply.ok(result);
    }

    /** Sets or clears the caller's like or follow, then recounts both on the listing. */
    private Reply react(Request r, String kind) {
        JsonObject listing = found(r);
        boolean enabled = r.json().getAsJsonObject().get("enabled").getAsBoolean();
        JsonArray reactions = service.array("reactions");
        reactions.asList().removeIf(e -> sameReaction(e.getAsJsonObject(), listing, r.user(), kind));
        if (enabled) {
            JsonObject reaction = new JsonObject();
            reaction.addProperty("listingId", str(listing, "id"));
            reaction.addProperty("userId", str(r.user(), "id"));
            reaction.addProperty("kind", kind);
            reactions.add(reaction);
        }
        listing.addProperty("likeCount", countReactions(listing, "LIKE"));
        listing.addProperty("followCount", countReactions(listing, "FOLLOW"));
        JsonObject result = new JsonObject();
        result.addProperty("likes", listing.get("likeCount").getAsInt());
        result.addProperty("follows", listing.get("followCount").getAsInt());
        result.addProperty("liked", hasReaction(listing, r.user(), "LIKE"));
        result.addProperty("followed", hasReaction(listing, r.user(), "FOLLOW"));
        return Reply.ok(result);
    }

    /** An attached image becomes the listing's icon when it has none yet. */
    private Reply attachMedia(Request r) {
        JsonObject listing = managed(r);
        JsonObject body = r.json().getAsJsonObject();
        JsonObject asset = media(str(body, "mediaAssetId"));
        JsonObject attached = new JsonObject();
        attached.addProperty("id", newId("lm"));
        attached.addProperty("mediaAssetId", str(asset, "id"));
        attached.addProperty("kind", str(body, "kind").isBlank() ? "IMAGE" : str(body, "kind"));
        attached.addProperty("sortOrder", body.has("sortOrder") ? body.get("sortOrder").getAsInt() : 0);
        attached.addProperty("url", service.url("/api/media/" + str(asset, "id") + "/download"));
        listing.getAsJsonArray("media").add(attached);
        if ("IMAGE".equals(str(attached, "kind")) && str(listing, "iconMediaId").isBlank()) listing.addProperty("iconMediaId", str(asset, "id"));
        listing.addProperty("updatedAt", now());
        return Reply.json(201, attached);
    }

    // Versions

    /** A multipart version: text fields as the client sends them, and the file part kept as a media asset. */
    private Reply createVersion(Request r) {
        JsonObject listing = managed(r);
        var parts = r.multipart();
        String number = parts.containsKey("version") ? parts.get("version").text().trim() : "";
        if (number.isBlank()) throw new Refused(400, "version is required");
        if (!versionsOf(listing, v -> number.equals(str(v, "version"))).isEmpty()) throw new Refused(409, "Version " + number + " exists");
        JsonObject version = new JsonObject();
        version.addProperty("id", newId("v"));
        version.addProperty("listingId", str(listing, "id"));
        version.addProperty("version", number);
        for (String field : List.of("channel", "platform", "release_id", "changelog", "compatibility_json", "metadata_json")) {
            if (parts.containsKey(field)) version.addProperty(camel(field), parts.get(field).text());
        }
        ServiceStandIn.Part file = parts.get("file");
        if (file != null) {
            JsonObject asset = keepFile(file.filename(), file.data(), str(listing, "id"), "marketplace-version", "PUBLIC");
            version.addProperty("fileName", file.filename());
            version.addProperty("fileMediaId", str(asset, "id"));
            version.addProperty("fileSize", file.data().length);
        }
        version.addProperty("status", "DRAFT");
        version.addProperty("createdAt", now());
        service.array("listingVersions").add(version);
        listing.addProperty("updatedAt", now());
        return Reply.json(201, version);
    }

    private Reply reviewVersion(Request r) {
        JsonObject listing = find(slugParam(r, "mp"), slugParam(r, "slug"));
        JsonObject version = version(listing, r.param("id"));
        String status = reviewStatus(r, listing);
        setStatus(version, status);
        notifyAuthor(listing, "Version " + status.toLowerCase(Locale.ROOT).replace('_', ' '),
                "Version " + str(version, "version") + " of " + str(listing, "title") + " was reviewed: " + status + noteOf(r));
        return Reply.ok(version);
    }

    /** Newest approved version on the channel; "universal" takes any platform, another platform also takes universal builds. */
    private JsonObject latest(Request r) {
        String channel = r.query("channel", "stable");
        String platform = r.query("platform", "universal");
        return versionsOf(approved(r), v -> "APPROVED".equals(str(v, "status"))).asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(v -> channel.isBlank() || channel.equalsIgnoreCase(str(v, "channel")))
                .filter(v -> "universal".equalsIgnoreCase(platform) || platform.equalsIgnoreCase(str(v, "platform")) || "universal".equalsIgnoreCase(str(v, "platform")))
                .findFirst()
                .orElseThrow(() -> new Refused(404, "No approved version"));
    }

    /** The link of an approved version, or of any version for who manages the listing. */
    private Reply versionLink(Request r) {
        JsonObject listing = visible(r);
        JsonObject version = version(listing, r.param("id"));
        if (!"APPROVED".equals(str(version, "status")) && !canManage(r.user(), listing)) throw new Refused(404, "Version not found");
        return link(r, version);
    }

    private Reply link(Request r, JsonObject version) {
        if (str(version, "fileMediaId").isBlank()) throw new Refused(404, "Version has no file");
        JsonObject result = new JsonObject();
        result.addProperty("url", service.url("/api/marketplaces/" + slugParam(r, "mp") + "/listings/" + slugParam(r, "slug") + "/versions/" + str(version, "id") + "/download"));
        return Reply.ok(result);
    }

    /** Serves the version's kept file and counts the download on the listing. */
    private Reply download(Request r) {
        JsonObject listing = find(slugParam(r, "mp"), slugParam(r, "slug"));
        JsonObject version = version(listing, r.param("id"));
        if (str(version, "fileMediaId").isBlank()) throw new Refused(404, "Version has no file");
        byte[] data = fileOf(str(version, "fileMediaId"));
        listing.addProperty("downloadCount", listing.get("downloadCount").getAsLong() + 1);
        return Reply.bytes(data);
    }

    // Media, reports, manifests

    private Reply uploadMedia(Request r) {
        ServiceStandIn.Part file = r.multipart().get("file");
        if (file == null || file.data().length == 0) throw new Refused(400, "file is required");
        String name = r.query("name", file.filename());
        JsonObject asset = keepFile(name, file.data(), r.query("project_id", "marketplace"), r.query("category", "marketplace"), r.query("visibility", "PUBLIC"));
        asset.addProperty("uploaderId", str(r.user(), "id"));
        return Reply.json(201, withoutData(asset));
    }

    private Reply report(Request r) {
        JsonObject body = r.json().getAsJsonObject();
        String targetType = str(body, "targetType");
        String targetId = str(body, "targetId");
        boolean exists = switch (targetType) {
            case "LISTING" -> objects("listings").stream().anyMatch(l -> targetId.equals(str(l, "id")));
            case "VERSION" -> objects("listingVersions").stream().anyMatch(v -> targetId.equals(str(v, "id")));
            default -> throw new Refused(400, "Unknown target type " + targetType);
        };
        if (!exists) throw new Refused(404, "Report target not found");
        if (str(body, "reason").isBlank()) throw new Refused(400, "reason is required");
        JsonObject report = new JsonObject();
        report.addProperty("id", newId("r"));
        report.addProperty("reporterId", str(r.user(), "id"));
        for (String field : List.of("targetType", "targetId", "reason", "details")) report.addProperty(field, str(body, field));
        report.addProperty("status", "OPEN");
        report.addProperty("createdAt", now());
        service.array("reports").add(report);
        return Reply.json(201, report);
    }

    /**
     * A known type; compatibility, when given, an object whose minecraftVersions and
     * resyncVersions are string arrays; metadata, when given, an object, which for content types
     * carries a JSON payloadJson.
     */
    private Reply validateManifest(Request r) {
        JsonObject body = r.json().getAsJsonObject();
        String type = str(body, "type");
        JsonArray errors = new JsonArray();
        if (!TYPES.contains(type)) errors.add("Unknown type " + type);
        JsonObject compatibility = parseObject(str(body, "compatibilityJson"), "compatibilityJson", errors);
        if (compatibility != null) {
            for (String key : List.of("minecraftVersions", "resyncVersions")) {
                if (compatibility.has(key) && !compatibility.get(key).isJsonArray()) errors.add(key + " must be an array");
            }
        }
        String payload = str(parseObject(str(body, "metadataJson"), "metadataJson", errors), "payloadJson");
        if (CONTENT_TYPES.contains(type) && payload.isBlank()) errors.add("Content types need a payloadJson");
        if (!payload.isBlank() && !isJson(payload)) errors.add("payloadJson must be JSON");
        JsonObject result = new JsonObject();
        result.addProperty("valid", errors.isEmpty());
        result.add("errors", errors);
        return Reply.ok(result);
    }

    /** Null for blank text; an error is noted when the text is not a JSON object. */
    private static JsonObject parseObject(String text, String name, JsonArray errors) {
        if (text.isBlank()) return null;
        if (isJson(text) && JsonParser.parseString(text).isJsonObject()) return JsonParser.parseString(text).getAsJsonObject();
        errors.add(name + " must be a JSON object");
        return null;
    }

    private static boolean isJson(String text) {
        try {
            JsonParser.parseString(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Lookups and rules

    private JsonObject marketplace(Request r) {
        String mp = slugParam(r, "mp");
        return objects("marketplaces").stream().filter(m -> mp.equals(str(m, "slug"))).findFirst()
                .orElseThrow(() -> new Refused(404, "Marketplace not found"));
    }

    private JsonObject find(String mp, String slug) {
        return objects("listings").stream()
                .filter(l -> mp.equals(str(l, "marketplaceSlug")) && slug.equals(str(l, "slug")))
                .findFirst().orElse(null);
    }

    private JsonObject found(Request r) {
        JsonObject listing = find(slugParam(r, "mp"), slugParam(r, "slug"));
        if (listing == null) throw new Refused(404, "Listing not found");
        return listing;
    }

    private JsonObject approved(Request r) {
        JsonObject listing = found(r);
        if (!"APPROVED".equals(str(listing, "status"))) throw new Refused(404, "Listing not found");
        return listing;
    }

    /** Approved, or any listing the caller manages. */
    private JsonObject visible(Request r) {
        JsonObject listing = found(r);
        if (!"APPROVED".equals(str(listing, "status")) && !canManage(r.user(), listing)) throw new Refused(404, "Listing not found");
        return listing;
    }

    private JsonObject managed(Request r) {
        JsonObject listing = found(r);
        if (!canManage(r.user(), listing)) throw new Refused(403, "Not allowed to manage this listing");
        return listing;
    }

    private JsonObject version(JsonObject listing, String id) {
        if (listing == null) throw new Refused(404, "Listing not found");
        return versionsOf(listing, v -> id.equals(str(v, "id"))).asList().stream().map(JsonElement::getAsJsonObject).findFirst()
                .orElseThrow(() -> new Refused(404, "Version not found"));
    }

    /** The listing's versions passing the filter, newest first. */
    private JsonArray versionsOf(JsonObject listing, Predicate<JsonObject> filter) {
        JsonArray result = new JsonArray();
        objects("listingVersions").stream()
                .filter(v -> str(listing, "id").equals(str(v, "listingId")) && filter.test(v))
                .sorted(Comparator.comparing((JsonObject v) -> str(v, "createdAt")).reversed())
                .forEach(result::add);
        return result;
    }

    /** Review needs an admin, a listing and a known status. */
    private String reviewStatus(Request r, JsonObject listing) {
        if (!isAdmin(r.user())) throw new Refused(403, "Admins only");
        if (listing == null) throw new Refused(404, "Listing not found");
        String status = str(r.json().getAsJsonObject(), "status");
        if (!REVIEW_STATUSES.contains(status)) throw new Refused(400, "Unknown status " + status);
        return status;
    }

    private JsonObject setStatus(JsonObject target, String status) {
        target.addProperty("status", status);
        target.addProperty("updatedAt", now());
        return target;
    }

    /** An unread notification that jumps to the listing, in the "marketplace/listing" form. */
    private void notifyAuthor(JsonObject listing, String title, String content) {
        if (!listing.has("author") || !listing.get("author").isJsonObject()) return;
        JsonObject notification = new JsonObject();
        notification.addProperty("id", newId("n"));
        notification.addProperty("userId", str(listing.getAsJsonObject("author"), "id"));
        notification.addProperty("title", title);
        notification.addProperty("content", content);
        notification.addProperty("createdAt", now());
        notification.addProperty("read", false);
        notification.addProperty("actionType", "MARKETPLACE_LISTING");
        notification.addProperty("actionTarget", str(listing, "marketplaceSlug") + "/" + str(listing, "slug"));
        service.array("notifications").add(notification);
    }

    private static String noteOf(Request r) {
        String note = str(r.json().getAsJsonObject(), "note");
        return note.isBlank() ? "." : ". " + note;
    }

    private static boolean isAdmin(JsonObject user) {
        return user != null && "ADMIN".equals(str(user, "role"));
    }

    private static boolean isAuthor(JsonObject user, JsonObject listing) {
        return user != null && listing.has("author") && listing.get("author").isJsonObject()
                && str(user, "id").equals(str(listing.getAsJsonObject("author"), "id"));
    }

    private static boolean canManage(JsonObject user, JsonObject listing) {
        return isAdmin(user) || isAuthor(user, listing);
    }

    private boolean hasReaction(JsonObject listing, JsonObject user, String kind) {
        return objects("reactions").stream().anyMatch(e -> sameReaction(e, listing, user, kind));
    }

    private static boolean sameReaction(JsonObject reaction, JsonObject listing, JsonObject user, String kind) {
        return str(listing, "id").equals(str(reaction, "listingId")) && str(user, "id").equals(str(reaction, "userId")) && kind.equals(str(reaction, "kind"));
    }

    private long countReactions(JsonObject listing, String kind) {
        return objects("reactions").stream().filter(e -> str(listing, "id").equals(str(e, "listingId")) && kind.equals(str(e, "kind"))).count();
    }

    private static void copyFields(JsonObject from, JsonObject to) {
        for (String field : List.of("title", "summary", "description", "rights", "type", "visibility", "tagsText", "categoriesText", "sourceUrl", "docsUrl", "iconMediaId", "metadataJson")) {
            if (from.has(field) && !from.get(field).isJsonNull()) to.add(field, from.get(field));
        }
    }

    private JsonObject keepFile(String name, byte[] data, String projectId, String category, String visibility) {
        JsonObject asset = new JsonObject();
        asset.addProperty("id", newId("m"));
        asset.addProperty("name", name);
        asset.addProperty("projectId", projectId);
        asset.addProperty("category", category);
        asset.addProperty("visibility", visibility);
        asset.addProperty("size", data.length);
        asset.addProperty("url", service.url("/api/media/" + str(asset, "id") + "/download"));
        asset.addProperty("createdAt", now());
        asset.addProperty("data", Base64.getEncoder().encodeToString(data));
        service.array("media").add(asset);
        return asset;
    }

    private JsonObject media(String id) {
        return objects("media").stream().filter(m -> id.equals(str(m, "id"))).findFirst()
                .orElseThrow(() -> new Refused(404, "Media not found"));
    }

    private byte[] fileOf(String mediaId) {
        return Base64.getDecoder().decode(str(media(mediaId), "data"));
    }

    private static JsonObject withoutData(JsonObject asset) {
        JsonObject copy = asset.deepCopy();
        copy.remove("data");
        return copy;
    }

    private List<JsonObject> objects(String key) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : service.array(key)) result.add(element.getAsJsonObject());
        return result;
    }

    private static String slugParam(Request r, String name) {
        return URLDecoder.decode(r.param(name), StandardCharsets.UTF_8);
    }

    /** "release_id" gives "releaseId". */
    private static String camel(String field) {
        int underscore = field.indexOf('_');
        return underscore < 0 ? field : field.substring(0, underscore) + Character.toUpperCase(field.charAt(underscore + 1)) + field.substring(underscore + 2);
    }
}
