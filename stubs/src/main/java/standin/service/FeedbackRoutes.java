// Stand-in for the web service the app talks to (not available here); see ServiceStandIn.
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import standin.service.ServiceStandIn.Refused;
import standin.service.ServiceStandIn.Reply;
import standin.service.ServiceStandIn.Request;

import static standin.service.ServiceStandIn.find;
import static standin.service.ServiceStandIn.newId;
import static standin.service.ServiceStandIn.now;
import static standin.service.ServiceStandIn.str;
import static standin.service.ServiceStandIn.where;

/**
 * Stands in for the service's feedback board routes (see ServiceStandIn). State keys:
 * feedbackChannels, feedbackCategories (per channel, with allowed ratings and statuses),
 * feedbackPosts, feedbackComments (both by userId; answers carry the author's summary) and
 * feedbackBans. Admins create channels and categories, set statuses and ban; banned users cannot
 * post or comment; a post or comment is deleted by its author or an admin, a post with its
 * comments. A new post takes the category's first status.
 */
final class FeedbackRoutes {

    static void register(ServiceStandIn service) {
        JsonArray channels = service.array("feedbackChannels");
        JsonArray categories = service.array("feedbackCategories");
        JsonArray posts = service.array("feedbackPosts");
        JsonArray comments = service.array("feedbackComments");
        JsonArray bans = service.array("feedbackBans");
        String channel = "/api/feedback/channels/(?<id>[^/]+)";
        String category = "/api/feedback/categories/(?<id>[^/]+)";
        String post = "/api/feedback/posts/(?<id>[^/]+)";

        service.route("GET", "/api/feedback/channels", r -> Reply.ok(channels));
        service.route("POST", "/api/feedback/channels", r -> {
            requireAdmin(r);
            return Reply.ok(created(channels, newId("ch"), r.json().getAsJsonObject(), "name", "projectKey", "description"));
        });
        service.route("GET", channel + "/categories", r -> Reply.ok(where(categories, "channelId", str(find(channels, "id", r.param("id")), "id"))));
        service.route("POST", channel + "/categories", r -> {
            requireAdmin(r);
            JsonObject body = r.json().getAsJsonObject();
            body.addProperty("channelId", str(find(channels, "id", r.param("id")), "id"));
            return Reply.ok(created(categories, newId("cat"), body, "channelId", "name", "ratingLabel", "ratings", "statuses"));
        });
        service.route("GET", category + "/posts", r -> {
            List<JsonObject> found = where(posts, "categoryId", str(find(categories, "id", r.param("id")), "id"));
            found.sort(Comparator.comparing((JsonObject p) -> str(p, "createdAt")).reversed());
            return Reply.ok(found.stream().map(p -> withAuthor(service, p)).toList());
        });
        service.route("POST", category + "/posts", r -> {
            requireNotBanned(bans, r);
            JsonObject target = find(categories, "id", r.param("id"));
            JsonObject body = r.json().getAsJsonObject();
            if (!allowed(target, "ratings", str(body, "rating"))) throw new Refused(400, "Unknown rating " + str(body, "rating"));
            JsonArray statuses = target.has("statuses") ? target.getAsJsonArray("statuses") : new JsonArray();
            body.addProperty("status", statuses.isEmpty() ? "open" : statuses.get(0).getAsString());
            body.addProperty("categoryId", str(target, "id"));
            body.addProperty("userId", str(r.user(), "id"));
            return Reply.ok(withAuthor(service, created(posts, newId("post"), body, "categoryId", "userId", "title", "content", "rating", "status")));
        });
        service.route("GET", post + "/comments", r -> {
            List<JsonObject> found = where(comments, "postId", str(find(posts, "id", r.param("id")), "id"));
            found.sort(Comparator.comparing((JsonObject c) -> str(c, "createdAt")));
            return Reply.ok(found.stream().map(c -> withAuthor(service, c)).toList());
        });
        service.route("POST", post + "/comments", r -> {
            requireNotBanned(bans, r);
            JsonObject body = r.json().getAsJsonObject();
            if (str(body, "content").isBlank()) throw new Refused(400, "Empty comment");
            body.addProperty("postId", str(find(posts, "id", r.param("id")), "id"));
            body.addProperty("userId", str(r.user(), "id"));
            return Reply.ok(withAuthor(service, created(comments, newId("cmt"), body, "postId", "userId", "content")));
        });
        service.route("PUT", post + "/status", r -> {
            requireAdmin(r);
            JsonObject target = find(posts, "id", r.param("id"));
            String status = str(r.json().getAsJsonObject(), "status");
            if (status.isBlank() || !allowed(find(categories, "id", str(target, "categoryId")), "statuses", status)) {
                throw new Refused(400, "Unknown status " + status);
            }
            target.addProperty("status", status);
            return Reply.ok(withAuthor(service, target));
        });
        service.route("DELETE", post, r -> {
            JsonObject target = requireOwnerOrAdmin(find(posts, "id", r.param("id")), r);
            posts.remove(target);
            where(comments, "postId", str(target, "id")).forEach(comments::remove);
            return Reply.ok(target);
        });
        service.route("DELETE", "/api/feedback/comments/(?<id>[^/]+)", r -> {
            JsonObject target = requireOwnerOrAdmin(find(comments, "id", r.param("id")), r);
            comments.remove(target);
            return Reply.ok(target);
        });
        service.route("POST", "/api/feedback/users/(?<id>[^/]+)/ban", r -> {
            requireAdmin(r);
            JsonObject ban = new JsonObject();
            ban.addProperty("userId", str(find(service.array("users"), "id", r.param("id")), "id"));
            ban.addProperty("reason", str(r.json().getAsJsonObject(), "reason"));
            ban.addProperty("createdAt", now());
            bans.add(ban);
            return Reply.ok(ban);
        });
    }

    /** Adds an object with this id, the given fields of the body and a creation time. */
    private static JsonObject created(JsonArray into, String id, JsonObject body, String... fields) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        for (String field : fields) {
            if (body.has(field)) item.add(field, body.get(field));
        }
        item.addProperty("createdAt", now());
        into.add(item);
        return item;
    }

    /** A copy with the author's public summary as "user". */
    private static JsonObject withAuthor(ServiceStandIn service, JsonObject item) {
        JsonObject copy = item.deepCopy();
        JsonObject author = AccountRoutes.account(find(service.array("users"), "id", str(item, "userId")));
        author.remove("email");
        copy.add("user", author);
        return copy;
    }

    /** An empty or missing list in the category allows any value. */
    private static boolean allowed(JsonObject category, String list, String value) {
        if (!category.has(list) || category.getAsJsonArray(list).isEmpty()) return true;
        for (JsonElement element : category.getAsJsonArray(list)) {
            if (element.getAsString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static boolean isAdmin(Request r) {
        return "ADMIN".equals(str(r.user(), "role"));
    }

    private static void requireAdmin(Request r) {
        if (!isAdmin(r)) throw new Refused(403, "Admins only");
    }

    private static JsonObject requireOwnerOrAdmin(JsonObject item, Request r) {
        if (!isAdmin(r) && !str(item, "userId").equals(str(r.user(), "id"))) throw new Refused(403, "Not yours");
        return item;
    }

    private static void requireNotBanned(JsonArray bans, Request r) {
        if (!where(bans, "userId", str(r.user(), "id")).isEmpty()) throw new Refused(403, "You are banned from feedback");
    }
}
