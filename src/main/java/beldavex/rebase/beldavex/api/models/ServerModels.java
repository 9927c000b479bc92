/*
 * Each nested class is a plain holder with public fields and the implicit no-argument constructor,
 * so Gson can create it and fill or read fields by name. A field the JSON lacks keeps its Java
 * default: null for objects and boxed numbers, 0 for int, false for boolean. The classes share no
 * state and call nothing.
 */
package beldavex.rebase.beldavex.api.models;

import java.util.List;

/**
 * Hosting, proxy and billing payloads of the service. Each type holds only the fields the app reads
 * or sends, ids included where a later call takes them; Gson skips the rest of what the service
 * sends.
 */
public class ServerModels {

    public static class SftpTokenResponse {
        public String token;
    }

    public static class ServerStats {
    }

    public static class ServerStatus {
    }

    public static class WebsocketData {
    }

    public static class ClientServerView {
        public String identifier;
        public String name;
    }

    public static class Backup {
        public String uuid;
    }

    public static class Subuser {
        public String uuid;
    }

    /**
     * Boxed, so an allocation whose JSON has no id reads as null and is not mistaken for id 0.
     */
    public static class Allocation {
        public Integer id;
    }

    public static class SystemPermissions {
    }

    public static class BeldaVexUserInfo {
    }

    public static class CreateBackupRequest {
        public String name;
        public List<String> ignored;
        public boolean isLocked;
    }

    public static class ModpackPreflightResponse {
    }

    public static class PteroFileObjectAttributes {
        public String name;
    }

    public static class ReSyncConfig {
    }

    public static class ReSyncProvisionResult {
        /**
         * A reply without this field reads as false, so it counts as a failure.
         */
        public boolean success;
        public String message;
    }

    public static class PteroFileRenameItem {
        public String from;
        public String to;
    }

    public static class PteroFileChmodItem {
        public String file;
        public String mode;
    }

    public static class Plan {
    }

    public static class ReProxyDomain {
        public String id;
    }

    public static class ReProxySummary {
    }

    public static class ReProxyStartTunnelResponse {
    }

    public static class ReProxyTunnel {
        public String id;
    }

    public static class CheckoutResponse {
        public String url;
    }

    public static class CustomPlanRequest {
        /**
         * A primitive int, so a request built without setting it carries 0.
         */
        public int memoryMb;
    }
}
