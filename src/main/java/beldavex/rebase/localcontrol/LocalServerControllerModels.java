package beldavex.rebase.localcontrol;

import java.util.List;

/**
 * JSON bodies exchanged between LocalServerControllerClient and LocalServerControllerService.
 */
public final class LocalServerControllerModels {
    private LocalServerControllerModels() {
    }

    public static class BasicResponse {
        public boolean ok;
        public String error;

        public static BasicResponse ok() {
            BasicResponse response = new BasicResponse();
            response.ok = true;
            return response;
        }

        public static BasicResponse error(String message) {
            BasicResponse response = new BasicResponse();
            response.ok = false;
            response.error = message;
            return response;
        }
    }

    /**
     * Answer of /features, checked before a running controller is reused.
     */
    public static class ControllerInfo {
        public boolean ok;
        public boolean autoRestart;
        public int protocolVersion;
    }

    /**
     * What the controller needs to launch and supervise one server. Columns and rows of 0 mean no
     * size was given.
     */
    public static class StartRequest {
        public String serverId;
        public String name;
        public String path;
        public String serverJarPath;
        public String startupScriptPath;
        public boolean restartOnCrash;
        public String lifecycleMode;
        public int restartDelaySeconds;
        public int restartMaxAttempts;
        public int columns;
        public int rows;
    }

    public static class ClientRequest {
        public String serverId;
        public String clientId;
    }

    /**
     * Console input: raw bytes when set, otherwise the command text.
     */
    public static class CommandRequest {
        public String serverId;
        public String command;
        public byte[] bytes;
    }

    public static class ResizeRequest {
        public String serverId;
        public int columns;
        public int rows;
    }

    public static class StatusResponse {
        public boolean ok;
        public String error;
        public String serverId;
        public boolean knownSession;
        public String state;
        public String lifecycleMode;
        public long pid;
        public long startTimeMs;
        public long uptimeMs;
        public int clients;
        public long nextSeq;
        public boolean restartOnCrash;
        public int restartAttempts;
        public int restartMaxAttempts;
    }

    /**
     * A status plus the log events after the sequence number the caller asked for.
     */
    public static class EventsResponse extends StatusResponse {
        public List<LogEvent> events;
    }

    public static class LogEvent {
        public long seq;
        public String text;
    }
}
