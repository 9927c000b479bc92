// Stand-in for the web service the app talks to (not available here); see ServiceStandIn.
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.service.ServiceStandIn.Part;
import standin.service.ServiceStandIn.Refused;
import standin.service.ServiceStandIn.Reply;

import static standin.service.ServiceStandIn.find;
import static standin.service.ServiceStandIn.newId;
import static standin.service.ServiceStandIn.str;
import static standin.service.ServiceStandIn.where;

/**
 * Stands in for the service's account, per-user data, user search and notification routes (see
 * ServiceStandIn). State keys: users (seeded accounts with their tokens), userData (user id to a
 * key/value map), notifications (added to by other routes). Uploaded avatars are kept in memory and
 * served back under /api/avatars; a logout link, once opened, rotates the user's token.
 */
final class AccountRoutes {

    static void register(ServiceStandIn service) {
        JsonArray users = service.array("users");
        Map<String, byte[]> avatars = new HashMap<>();
        service.route("GET", "/api/account", r -> Reply.ok(account(r.user())));
        service.publicRoute("GET", "/api/account/availability", r ->
                Reply.ok(Map.of("available", available(users, r.query("username", ""), r.user()))));
        service.route("PUT", "/api/account", r -> {
            JsonObject body = r.json().getAsJsonObject();
            if (body.has("username")) {
                if (!available(users, str(body, "username"), r.user())) throw new Refused(409, "Username is not available");
                r.user().addProperty("username", str(body, "username"));
            }
            if (body.has("displayName")) r.user().addProperty("displayName", str(body, "displayName"));
            return Reply.ok(account(r.user()));
        });
        service.route("POST", "/api/account/avatar", r -> {
            Part file = r.multipart().get("file");
            if (file == null || file.data().length == 0) throw new Refused(400, "No file");
            String key = str(r.user(), "id") + "/" + newId("avatar");
            avatars.put(key, file.data());
            r.user().addProperty("avatarUrl", service.url("/api/avatars/" + key));
            return Reply.ok(account(r.user()));
        });
        service.route("DELETE", "/api/account/avatar", r -> {
            r.user().add("avatarUrl", JsonNull.INSTANCE);
            return Reply.ok(account(r.user()));
        });
        service.publicRoute("GET", "/api/avatars/(?<key>[^/]+/[^/]+)", r -> {
            byte[] image = avatars.get(r.param("key"));
            if (image == null) throw new Refused(404, "No such avatar");
            return new Reply(200, "image/png", image);
        });
        service.route("GET", "/api/auth/logout-url", r -> {
            String code = newId("logout");
            r.user().addProperty("logoutCode", code);
            return Reply.ok(Map.of("url", service.url("/auth/logout?code=" + code)));
        });
        service.publicRoute("GET", "/auth/logout", r -> {
            JsonObject user = find(users, "logoutCode", r.query("code", ""));
            user.remove("logoutCode");
            user.addProperty("token", newId("token"));
            return Reply.ok(Map.of("signedOut", true));
        });

        service.route("GET", "/api/user/data", r -> Reply.ok(userData(service, r.user())));
        service.route("GET", "/api/user/data/(?<key>[^/]+)", r -> {
            JsonObject data = userData(service, r.user());
            String key = URLDecoder.decode(r.param("key"), StandardCharsets.UTF_8);
            if (!data.has(key)) throw new Refused(404, "No value for " + key);
            return new Reply(200, "text/plain", str(data, key).getBytes(StandardCharsets.UTF_8));
        });
        service.route("PUT", "/api/user/data/(?<key>[^/]+)", r -> {
            JsonObject data = userData(service, r.user());
            data.addProperty(URLDecoder.decode(r.param("key"), StandardCharsets.UTF_8), r.text());
            return Reply.ok(data);
        });
        service.route("GET", "/api/users/search", r -> {
            String query = r.query("query", "").toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            for (var element : users) {
                JsonObject user = element.getAsJsonObject();
                if ((str(user, "username") + " " + str(user, "displayName") + " " + str(user, "email")).toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(account(user));
                }
            }
            return Reply.ok(found);
        });

        service.route("GET", "/api/notifications", r -> {
            List<JsonObject> own = where(service.array("notifications"), "userId", str(r.user(), "id"));
            own.sort(Comparator.comparing((JsonObject n) -> str(n, "createdAt")).reversed());
            return Reply.ok(own);
        });
        service.route("POST", "/api/notifications/(?<id>[^/]+)/read", r -> {
            JsonObject notification = find(service.array("notifications"), "id", r.param("id"));
            if (!str(notification, "userId").equals(str(r.user(), "id"))) throw new Refused(404, "Not found");
            notification.addProperty("read", true);
            return Reply.ok(notification);
        });
    }

    /** The user as the account routes show it: everything but the token and pending logout code. */
    static JsonObject account(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("token");
        copy.remove("logoutCode");
        return copy;
    }

    /** 3 to 16 letters, digits or underscores, and not taken by another user (in any case). */
    private static boolean available(JsonArray users, String username, JsonObject self) {
        if (!username.matches("\\w{3,16}")) return false;
        for (var element : users) {
            JsonObject user = element.getAsJsonObject();
            if (str(user, "username").equalsIgnoreCase(username) && user != self) return false;
        }
        return true;
    }

    private static JsonObject userData(ServiceStandIn service, JsonObject user) {
        JsonObject all = service.state.has("userData") ? service.state.getAsJsonObject("userData") : new JsonObject();
        service.state.add("userData", all);
        if (!all.has(str(user, "id"))) all.add(str(user, "id"), new JsonObject());
        return all.getAsJsonObject(str(user, "id"));
    }
}
