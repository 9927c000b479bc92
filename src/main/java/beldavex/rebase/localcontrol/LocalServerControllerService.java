/*
 * Runs a controller bound to the loopback address that launches server processes under a
 * pseudo-terminal and lets local clients drive them. An HTTP server takes JSON requests to start,
 * stop, configure, attach, detach, send input, resize and poll status or buffered output, each
 * checked against a bearer token. A raw TCP socket streams live output to clients and accepts
 * length-prefixed input. Both ports, the token and the pid go into a discovery properties file.
 * Each serverId maps to a Session that owns one process, its bounded log, its attached clients and
 * its scheduled stop and restart tasks, mostly guarded by the session's own monitor.
 */
package beldavex.rebase.localcontrol;

import static beldavex.rebase.localcontrol.LocalServerControllerModels.BasicResponse.error;
import static beldavex.rebase.localcontrol.LocalServerControllerModels.BasicResponse.ok;

import com.google.gson.Gson;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Call start() once before use; close() stops every session and removes the discovery file.
 */
public class LocalServerControllerService implements AutoCloseable {
    private static final Gson GSON = new Gson();
    /**
     * Reported to callers by /features.
     */
    private static final int PROTOCOL_VERSION = 2;
    /**
     * Per-session cap on buffered output chunks; append drops the oldest beyond it.
     */
    private static final int MAX_LOG_EVENTS = 2000;
    /**
     * Used twice: the delay before a client-mode server stops after its last detach, and the grace
     * between destroy and destroyForcibly in destroyTree.
     */
    private static final long CLIENT_STOP_GRACE_MS = 2500;
    /**
     * How long stop waits after writing "stop" to the console before destroying the process tree.
     */
    private static final long STOP_WAIT_MS = 15000;

    private final Path runtimeDir;
    /**
     * Thirty-two hex characters from a random UUID with the dashes removed; both the HTTP header
     * check and the stream handshake compare against it.
     */
    private final String token;
    /**
     * Concurrent because HTTP handlers run on a cached pool and every stream connection has its
     * own thread.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Runs the delayed client-mode stops and the crash restarts.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private HttpServer server;
    private ServerSocket streamServer;

    public LocalServerControllerService(Path runtimeDir) {
        this.runtimeDir = runtimeDir;
        this.token = UUID.randomUUID().toString().replace("-", "");
    }

    public void start() throws IOException {
        // The stream socket is bound before the HTTP server and the discovery file is written
        // last, because writeDiscovery needs both ports. Port 0 lets the OS pick a free port.
        Files.createDirectories(runtimeDir);
        streamServer = new ServerSocket();
        streamServer.bind(new InetSocketAddress("127.0.0.1", 0));
        startStreamServer();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", this::handlePing);
        server.createContext("/features", this::handleFeatures);
        server.createContext("/start", this::handleStart);
        server.createContext("/attach", this::handleAttach);
        server.createContext("/detach", this::handleDetach);
        server.createContext("/configure", this::handleConfigure);
        server.createContext("/stop", this::handleStop);
        server.createContext("/command", this::handleCommand);
        server.createContext("/resize", this::handleResize);
        server.createContext("/status", this::handleStatus);
        server.createContext("/events", this::handleEvents);
        // A cached pool, so a long-polling /events request (up to 5 s) or a blocking /stop does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        writeDiscovery();
    }

    @Override
    public void close() {
        // Each explicit stop can block up to STOP_WAIT_MS plus the destroy grace, one session
        // after another.
        for (Session session : sessions.values()) session.stop(true);
        sessions.clear();
        // shutdownNow drops queued client stops and restarts, so none fires after teardown.
        scheduler.shutdownNow();
        if (server != null) server.stop(0);
        if (streamServer != null) try { streamServer.close(); } catch (IOException ignored) {}
        try { Files.deleteIfExists(LocalServerControllerPaths.discoveryFile(runtimeDir)); } catch (IOException ignored) {}
    }

    /**
     * Writes port, streamPort, token and pid as a properties file; Properties.store escapes the
     * values and adds a comment header plus a timestamp line.
     */
    private void writeDiscovery() throws IOException {
        Properties p = new Properties();
        p.setProperty("port", String.valueOf(server.getAddress().getPort()));
        p.setProperty("streamPort", String.valueOf(streamServer.getLocalPort()));
        p.setProperty("token", token);
        p.setProperty("pid", String.valueOf(ProcessHandle.current().pid()));
        try (Writer w = Files.newBufferedWriter(LocalServerControllerPaths.discoveryFile(runtimeDir), StandardCharsets.UTF_8)) {
            p.store(w, "Remotely local server controller");
        }
    }

    /**
     * Accept loop on a daemon thread, with one daemon thread per connection. Closing streamServer
     * makes accept throw; that exception is not printed and the loop ends.
     */
    private void startStreamServer() {
        Thread thread = new Thread(() -> {
            while (!streamServer.isClosed()) {
                try {
                    Socket socket = streamServer.accept();
                    socket.setTcpNoDelay(true);
                    Thread clientThread = new Thread(() -> handleStream(socket), "Remotely-Controller-Stream-Client");
                    clientThread.setDaemon(true);
                    clientThread.start();
                } catch (IOException ex) {
                    if (!streamServer.isClosed()) ex.printStackTrace();
                }
            }
        }, "Remotely-Controller-Stream");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Handshake is three modified-UTF strings (token, serverId, clientId) answered by one UTF
     * reply. After "OK", each inbound frame is a 4-byte big-endian length plus that many bytes,
     * written to the process as terminal input; outbound output uses the same framing through
     * StreamClient.send.
     */
    private void handleStream(Socket socket) {
        String serverId = null;
        String clientId = null;
        Session session = null;
        StreamClient client = null;
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            String requestToken = input.readUTF();
            serverId = input.readUTF();
            clientId = input.readUTF();
            // All three strings are read before the check, so the finally block can still detach
            // the given clientId even on a rejected token.
            if (!token.equals(requestToken)) {
                output.writeUTF("Unauthorized");
                output.flush();
                return;
            }
            session = sessions.get(serverId);
            if (session == null || !session.isAlive()) {
                output.writeUTF("Server not running");
                output.flush();
                return;
            }
            client = new StreamClient(socket, output);
            // "OK" is flushed before addStreamClient, so the replayed log frames follow the
            // handshake reply on the wire.
            output.writeUTF("OK");
            output.flush();
            session.addStreamClient(client);
            while (!socket.isClosed()) {
                int length = input.readInt();
                // Frames are capped at 1 MiB (1048576 bytes); a negative or larger length ends the
                // connection instead of allocating.
                if (length < 0 || length > 1024 * 1024) break;
                byte[] bytes = input.readNBytes(length);
                // readNBytes returns fewer bytes only at end of stream, so a short read means the
                // peer closed mid-frame.
                if (bytes.length != length) break;
                session.command(bytes);
            }
        } catch (IOException ignored) {
        } finally {
            if (session != null && client != null) session.removeStreamClient(client);
            try { socket.close(); } catch (IOException ignored) {}
            // Dropping the connection detaches its clientId, which in client lifecycle mode can
            // schedule the delayed stop once no clients remain.
            if (serverId != null && clientId != null) {
                Session detachSession = sessions.get(serverId);
                if (detachSession != null) detachSession.detach(clientId);
            }
        }
    }

    private void handlePing(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        send(exchange, 200, ok());
    }

    private void handleFeatures(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        LocalServerControllerModels.ControllerInfo response = new LocalServerControllerModels.ControllerInfo();
        response.ok = true;
        response.protocolVersion = PROTOCOL_VERSION;
        response.autoRestart = true;
        send(exchange, 200, response);
    }

    private void handleStart(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        LocalServerControllerModels.StartRequest request = read(exchange, LocalServerControllerModels.StartRequest.class);
        // Gson returns null for an empty body, so a missing body is reported as missing data.
        if (request == null || blank(request.serverId) || blank(request.path)) {
            send(exchange, 400, error("Missing server data"));
            return;
        }
        // The session is created on first start and kept even if launching then fails, so its
        // settings and state survive for later requests.
        Session session = sessions.computeIfAbsent(request.serverId, id -> new Session(id));
        try {
            session.start(request);
            send(exchange, 200, session.status());
        } catch (Exception ex) {
            // Failures such as a missing server directory reach the caller as a 500 carrying the
            // exception message.
            send(exchange, 500, error(ex.getMessage()));
        }
    }

    private void handleAttach(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        LocalServerControllerModels.ClientRequest request = read(exchange, LocalServerControllerModels.ClientRequest.class);
        // The session need not have a live process to be attached; only an unknown serverId or a
        // blank clientId gives 404.
        Session session = request != null ? sessionFor(request.serverId) : null;
        if (session == null || blank(request.clientId)) {
            send(exchange, 404, error("Server not running"));
            return;
        }
        session.attach(request.clientId);
        send(exchange, 200, session.status());
    }

    private void handleDetach(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        LocalServerControllerModels.ClientRequest request = read(exchange, LocalServerControllerModels.ClientRequest.class);
        Session session = request != null ? sessionFor(request.serverId) : null;
        // Detaching an unknown session or client is not an error; the reply is 200 either way.
        if (session != null && request.clientId != null) session.detach(request.clientId);
        send(exchange, 200, ok());
    }

    private void handleConfigure(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        LocalServerControllerModels.StartRequest request = read(exchange, LocalServerControllerModels.StartRequest.class);
        Session session = request != null ? sessionFor(request.serverId) : null;
        // Configure never creates a session; for an unknown serverId it just answers ok.
        if (session != null) session.configure(request);
        send(exchange, 200, session != null ? session.status() : ok());
    }

    private void handleStop(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        LocalServerControllerModels.ClientRequest request = read(exchange, LocalServerControllerModels.ClientRequest.class);
        Session session = request != null ? sessionFor(request.serverId) : null;
        // Blocks this request thread until the process exits or is destroyed, up to about 17.5 s.
        if (session != null) session.stop(true);
        send(exchange, 200, session != null ? session.status() : ok());
    }

    private void handleCommand(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        LocalServerControllerModels.CommandRequest request = read(exchange, LocalServerControllerModels.CommandRequest.class);
        Session session = request != null ? sessionFor(request.serverId) : null;
        if (session == null) { send(exchange, 404, error("Server not running")); return; }
        // A request with neither bytes nor command yields null, which command ignores, yet the
        // reply is still 200.
        session.command(bytesFor(request));
        send(exchange, 200, ok());
    }

    private void handleResize(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        LocalServerControllerModels.ResizeRequest request = read(exchange, LocalServerControllerModels.ResizeRequest.class);
        Session session = request != null ? sessionFor(request.serverId) : null;
        if (session != null) session.resize(request.columns, request.rows);
        send(exchange, 200, ok());
    }

    private void handleStatus(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        // An unknown or missing serverId reports STOPPED with knownSession false rather than 404.
        String serverId = query(exchange).get("serverId");
        Session session = sessionFor(serverId);
        if (session == null) {
            LocalServerControllerModels.StatusResponse response = new LocalServerControllerModels.StatusResponse();
            response.ok = true;
            response.serverId = serverId;
            response.state = "STOPPED";
            response.knownSession = false;
            send(exchange, 200, response);
            return;
        }
        send(exchange, 200, session.status());
    }

    private void handleEvents(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { send(exchange, 401, error("Unauthorized")); return; }
        Map<String, String> query = query(exchange);
        Session session = sessionFor(query.get("serverId"));
        if (session == null) {
            LocalServerControllerModels.EventsResponse response = new LocalServerControllerModels.EventsResponse();
            response.ok = true;
            response.state = "STOPPED";
            response.knownSession = false;
            send(exchange, 200, response);
            return;
        }
        // after defaults to 0, which returns every buffered chunk.
        long after = parseLong(query.get("after"), 0L);
        // waitMs is clamped to 0..5000; for example 9000 becomes 5000, -3 becomes 0 and a
        // non-number becomes 0.
        long requestedWaitMs = Math.max(0L, Math.min(5000L, parseLong(query.get("waitMs"), 0L)));
        send(exchange, 200, session.eventsAfter(after, requestedWaitMs));
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // Exact, case-sensitive match of "Bearer " plus the token; a missing header is null and
        // fails.
        return ("Bearer " + token).equals(header);
    }

    /**
     * Closing the reader also closes the request body stream.
     */
    private <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))) {
            return GSON.fromJson(reader, type);
        }
    }

    private void send(HttpExchange exchange, int statusCode, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The byte length is known up front, so the response is sent with a fixed Content-Length;
        // closing the body stream completes the exchange.
        exchange.sendResponseHeaders(statusCode, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /**
     * Splits the raw query before decoding, so an encoded & or = inside a value survives.
     */
    private Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || query.isBlank()) return values;
        for (String part : query.split("&")) {
            int idx = part.indexOf('=');
            // Parts without '=' or with an empty key are skipped; a repeated key keeps its last
            // value. For example "serverId=a%20b&after=5&x" gives serverId "a b" and after "5".
            if (idx > 0) {
                String key = URLDecoder.decode(part.substring(0, idx), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(part.substring(idx + 1), StandardCharsets.UTF_8);
                values.put(key, value);
            }
        }
        return values;
    }

    private static long parseLong(String value, long fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /** The session for a serverId; a missing serverId has none (the map takes no null key). */
    private Session sessionFor(String serverId) {
        return serverId == null ? null : sessions.get(serverId);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Raw bytes win over command text. The command text is sent as given, so any line ending must
     * come with it.
     */
    private static byte[] bytesFor(LocalServerControllerModels.CommandRequest request) {
        if (request == null) return null;
        if (request.bytes != null) return request.bytes;
        return request.command == null ? null : request.command.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One per accepted stream connection; both the output reader thread and the backlog replay
     * write to it.
     */
    private static final class StreamClient {
        private final Socket socket;
        private final DataOutputStream output;

        private StreamClient(Socket socket, DataOutputStream output) {
            this.socket = socket;
            this.output = output;
        }

        /**
         * Frame is a 4-byte length then UTF-8 bytes; locking the stream keeps concurrent sends
         * from interleaving frames.
         */
        private void send(String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            synchronized (output) {
                output.writeInt(bytes.length);
                output.write(bytes);
                output.flush();
            }
        }

        /**
         * Closing the socket makes the connection's read loop throw, so its finally block removes
         * and detaches the client.
         */
        private void close() {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * One per serverId. States are STOPPED, RUNNING, STOPPING, CRASHED and STARTING. Mutable
     * fields are changed under this object's monitor; streamClients is a concurrent set because
     * removeStreamClient runs without the lock.
     */
    private final class Session {
        private final String serverId;
        /**
         * Attached client ids; a duplicate attach counts once.
         */
        private final Set<String> clients = new HashSet<>();
        private final Set<StreamClient> streamClients = ConcurrentHashMap.newKeySet();
        private final ArrayDeque<LocalServerControllerModels.LogEvent> logs = new ArrayDeque<>();
        private PtyProcess process;
        private Thread outputReader;
        private OutputStream input;
        /**
         * "client" stops the server after its last client detaches; "persistent" keeps it running
         * and allows crash restarts.
         */
        private String lifecycleMode = "client";
        private String name = "";
        private String state = "STOPPED";
        private long startTimeMs;
        /**
         * Sequence number for the next chunk, reset to 1 on each launch; a poller's after value
         * from an earlier run filters out the new run's chunks until they pass it.
         */
        private long nextSeq = 1L;
        /**
         * Set by stop so the coming exit is recorded as STOPPED rather than CRASHED.
         */
        private boolean expectedStop;
        private boolean restartOnCrash;
        private int restartDelaySeconds = 5;
        private int restartMaxAttempts = 3;
        /**
         * Reset to 0 only by an explicit start; markExited adds one per scheduled restart.
         */
        private int restartAttempts;
        /**
         * Private copy of the last settings, used when relaunching after a crash.
         */
        private LocalServerControllerModels.StartRequest lastStartRequest;
        private ScheduledFuture<?> pendingClientStop;
        private ScheduledFuture<?> pendingRestart;

        private Session(String serverId) {
            this.serverId = serverId;
        }

        private synchronized void start(LocalServerControllerModels.StartRequest request) throws IOException {
            // Settings are applied even when the process is already running, in which case start
            // returns without relaunching.
            configure(request);
            cancelPendingStop();
            cancelPendingRestart();
            if (isAlive()) return;
            restartAttempts = 0;
            launch(lastStartRequest);
        }

        private synchronized void configure(LocalServerControllerModels.StartRequest request) {
            // A null name keeps the previous one.
            name = request.name != null ? request.name : name;
            // Any mode other than "persistent" (case-insensitive), null included, becomes
            // "client".
            lifecycleMode = "persistent".equalsIgnoreCase(request.lifecycleMode) ? "persistent" : "client";
            restartOnCrash = request.restartOnCrash;
            // Clamped ranges: a delay of 0 becomes 1 and 1000 becomes 300; a maximum of 0 becomes
            // 1 and 80 becomes 50.
            restartDelaySeconds = Math.clamp(request.restartDelaySeconds, 1, 300);
            restartMaxAttempts = Math.clamp(request.restartMaxAttempts, 1, 50);
            LocalServerControllerModels.StartRequest copy = copyRequest(request);
            // Non-positive terminal sizes fall back to the previous request's size, so
            // reconfiguring without dimensions keeps the last ones.
            if (copy.columns <= 0 && lastStartRequest != null) copy.columns = lastStartRequest.columns;
            if (copy.rows <= 0 && lastStartRequest != null) copy.rows = lastStartRequest.rows;
            lastStartRequest = copy;
            // A scheduled restart is cancelled once crash restart is off, the mode is not
            // persistent, or the attempt count exceeds the new maximum.
            if (!restartOnCrash || !"persistent".equalsIgnoreCase(lifecycleMode) || restartAttempts > restartMaxAttempts) {
                cancelPendingRestart();
            }
        }

        private synchronized void launch(LocalServerControllerModels.StartRequest request) throws IOException {
            // A new run starts with an empty log and sequence 1. The old stream connections are
            // closed, so their threads detach those client ids once this lock is free.
            logs.clear();
            streamClients.forEach(StreamClient::close);
            streamClients.clear();
            nextSeq = 1L;
            Path workingDir = Path.of(request.path);
            // Throws before anything is spawned, leaving state as it was.
            if (!Files.isDirectory(workingDir)) throw new IOException("Server directory not found: " + request.path);
            Path script = resolveStartupScript(workingDir, request);
            Map<String, String> env = new HashMap<>(System.getenv());
            // The child gets the parent's environment plus an xterm-256color terminal type for the
            // pseudo-terminal.
            env.put("TERM", "xterm-256color");
            PtyProcessBuilder builder = new PtyProcessBuilder(commandFor(script).toArray(String[]::new))
                    .setEnvironment(env)
                    .setDirectory(workingDir.toAbsolutePath().toString())
                    .setRedirectErrorStream(true)
                    .setInitialColumns(request.columns > 0 ? request.columns : 120)
                    .setInitialRows(request.rows > 0 ? request.rows : 30);
            // On Windows the pseudo-terminal uses ConPTY.
            if (isWindows()) builder.setConsole(false).setUseWinConPty(true);
            process = builder.start();
            input = process.getOutputStream();
            startTimeMs = System.currentTimeMillis();
            expectedStop = false;
            state = "RUNNING";
            startReaders(process);
        }

        /**
         * A configured script path is resolved against the working directory with '/' turned into
         * the platform separator, and accepted only if it is a regular file inside that directory
         * after normalizing. For example "../x.sh" lands outside and falls back to start.bat or
         * start.sh. A missing script is created with a java command.
         */
        private Path resolveStartupScript(Path workingDir, LocalServerControllerModels.StartRequest request) throws IOException {
            Path script = null;
            if (!blank(request.startupScriptPath)) {
                Path configured = workingDir.resolve(request.startupScriptPath.replace('/', File.separatorChar)).toAbsolutePath().normalize();
                if (Files.isRegularFile(configured) && configured.startsWith(workingDir.toAbsolutePath().normalize())) script = configured;
            }
            if (script == null) {
                String defaultName = isWindows() ? "start.bat" : "start.sh";
                script = workingDir.resolve(defaultName);
            }
            if (!Files.exists(script)) {
                String jarPath = blank(request.serverJarPath) ? "server.jar" : request.serverJarPath;
                // Fixed 4 GB heap; the jar path defaults to server.jar and is quoted only if it
                // contains a space.
                String command = "java -Xms4G -Xmx4G -jar " + quoteIfNeeded(jarPath) + " --nogui";
                Files.writeString(script, command, StandardCharsets.UTF_8);
                // Executable bit for the owner only, since the script runs through bash.
                if (!isWindows()) script.toFile().setExecutable(true, true);
            }
            return script;
        }

        /**
         * On Windows a .ps1 script runs through PowerShell and anything else through cmd.exe /c;
         * elsewhere bash runs it as a login shell.
         */
        private List<String> commandFor(Path script) {
            if (isWindows()) {
                String lower = script.getFileName().toString().toLowerCase(Locale.ROOT);
                if (lower.endsWith(".ps1")) return List.of("powershell.exe", "-ExecutionPolicy", "Bypass", "-File", script.toAbsolutePath().toString());
                return List.of("cmd.exe", "/c", script.toAbsolutePath().toString());
            }
            return List.of("/bin/bash", "-l", script.toAbsolutePath().toString());
        }

        private String quoteIfNeeded(String value) {
            if (value == null) return "server.jar";
            // For example my server.jar becomes "my server.jar" in quotes, with embedded quotes
            // backslash-escaped.
            return value.contains(" ") ? "\"" + value.replace("\"", "\\\"") + "\"" : value;
        }

        /**
         * Starts two daemon threads per launch. The reader decodes UTF-8 in chunks of up to 4096
         * chars and appends each chunk as one event, so a line may span events. The waiter reacts
         * to the exit.
         */
        private void startReaders(Process startedProcess) {
            Thread outputThread = new Thread(() -> {
                try (InputStreamReader reader = new InputStreamReader(startedProcess.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[4096];
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        append(new String(buffer, 0, read));
                    }
                } catch (IOException ex) {
                    // A read failure is appended to the log as a line of its own.
                    append(ex.getMessage() + "\r\n");
                }
            }, "Remotely-Server-Output-" + serverId);
            outputThread.setDaemon(true);
            outputThread.start();
            outputReader = outputThread;

            Thread waitThread = new Thread(() -> {
                try {
                    startedProcess.waitFor();
                    // Gives the reader up to 2 s to drain the final output before markExited
                    // closes the stream clients.
                    outputThread.join(2000);
                    handleExit(startedProcess);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }, "Remotely-Server-Wait-" + serverId);
            waitThread.setDaemon(true);
            waitThread.start();
        }

        private void handleExit(Process startedProcess) {
            synchronized (this) {
                // Ignores the exit of a process already replaced by a relaunch, or already handled
                // by reconcileProcessState, which sets process to null.
                if (process != startedProcess) return;
                markExited();
            }
        }

        /**
         * For example, with a maximum of 3, three restarts are scheduled after three crashes;
         * after the fourth crash 3 < 3 fails and the state stays CRASHED.
         */
        private synchronized boolean canRestart() {
            return restartOnCrash && "persistent".equalsIgnoreCase(lifecycleMode) && lastStartRequest != null && restartAttempts < restartMaxAttempts;
        }

        /**
         * Runs on the scheduler after the delay. Settings are checked again because configure may
         * have changed them meanwhile; a process that is already alive or a requested stop means
         * no relaunch.
         */
        private void restartAfterCrash() {
            LocalServerControllerModels.StartRequest request;
            synchronized (this) {
                pendingRestart = null;
                if (!restartOnCrash || !"persistent".equalsIgnoreCase(lifecycleMode) || restartAttempts > restartMaxAttempts) {
                    state = "CRASHED";
                    notifyAll();
                    return;
                }
                if (isAlive() || expectedStop || lastStartRequest == null) return;
                request = copyRequest(lastStartRequest);
            }
            try {
                synchronized (this) {
                    launch(request);
                }
            } catch (Exception ex) {
                synchronized (this) {
                    state = "CRASHED";
                    notifyAll();
                }
            }
        }

        private synchronized void attach(String clientId) {
            // Reattaching within the grace period cancels the pending client-mode stop.
            cancelPendingStop();
            clients.add(clientId);
        }

        private synchronized void detach(String clientId) {
            clients.remove(clientId);
            if (clients.isEmpty() && "client".equalsIgnoreCase(lifecycleMode) && isAlive()) {
                cancelPendingStop();
                // Replaces any earlier pending stop. stop(false) keeps the client set, unlike an
                // explicit stop.
                pendingClientStop = scheduler.schedule(() -> stop(false), CLIENT_STOP_GRACE_MS, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Replays the backlog under the lock, and append needs the same lock, so no new chunk is
         * skipped, duplicated or interleaved with the replay.
         */
        private synchronized void addStreamClient(StreamClient client) {
            streamClients.add(client);
            for (LocalServerControllerModels.LogEvent event : logs) {
                try {
                    if (event.text != null) client.send(event.text);
                } catch (IOException ex) {
                    removeStreamClient(client);
                    return;
                }
            }
        }

        /**
         * Not synchronized: the connection thread's finally block calls it, and append calls it
         * while already holding the lock.
         */
        private void removeStreamClient(StreamClient client) {
            streamClients.remove(client);
            client.close();
        }

        private synchronized void command(byte[] bytes) throws IOException {
            // Input is silently dropped when no process is alive or the bytes are null or empty.
            if (!isAlive() || input == null || bytes == null || bytes.length == 0) return;
            input.write(bytes);
            input.flush();
        }

        private synchronized void resize(int columns, int rows) {
            // Non-positive sizes are ignored.
            if (!isAlive() || process == null || columns <= 0 || rows <= 0) return;
            process.setWinSize(new WinSize(columns, rows));
        }

        /**
         * Writes "stop" plus the platform line separator to the console, then waits outside the
         * lock so output appends and other requests go on meanwhile; if the wait times out, the
         * process tree is destroyed.
         */
        private void stop(boolean explicit) {
            Process target;
            synchronized (this) {
                cancelPendingStop();
                cancelPendingRestart();
                target = process;
                // With no live process there is nothing to wait for; the state is just set to
                // STOPPED.
                if (target == null || !target.isAlive()) {
                    state = "STOPPED";
                    return;
                }
                // Set before the stop command, so an exit seen by the wait thread counts as an
                // expected stop.
                expectedStop = true;
                state = "STOPPING";
                try {
                    command(("stop" + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {}
            }

            try {
                if (!target.waitFor(STOP_WAIT_MS, TimeUnit.MILLISECONDS)) destroyTree(target);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                destroyTree(target);
            }

            synchronized (this) {
                // The wait thread may already have run markExited and cleared process, in which
                // case its STOPPED state stands; notifyAll still wakes long-pollers.
                if (process == target && !target.isAlive()) {
                    state = "STOPPED";
                    input = null;
                    if (explicit) clients.clear();
                }
                notifyAll();
            }
        }

        /**
         * Asks the descendants and the process to end, waits up to CLIENT_STOP_GRACE_MS, then
         * kills whatever is left, listing the descendants again for the forced pass.
         */
        private void destroyTree(Process target) {
            ProcessHandle handle = target.toHandle();
            handle.descendants().forEach(child -> {
                try { child.destroy(); } catch (Exception ignored) {}
            });
            target.destroy();
            try {
                if (!target.waitFor(CLIENT_STOP_GRACE_MS, TimeUnit.MILLISECONDS)) {
                    handle.descendants().forEach(child -> {
                        try { child.destroyForcibly(); } catch (Exception ignored) {}
                    });
                    target.destroyForcibly();
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                target.destroyForcibly();
            }
        }

        private synchronized LocalServerControllerModels.StatusResponse status() {
            // Catches an exit the wait thread has not yet handled, so the reply reflects the
            // current process.
            reconcileProcessState();
            LocalServerControllerModels.StatusResponse response = new LocalServerControllerModels.StatusResponse();
            fillStatus(response);
            return response;
        }

        /**
         * Long poll: with no chunk newer than after, waits until one arrives, the process dies or
         * the deadline passes. For example, with after 10 and nextSeq 11 the newest seq is 10, so
         * it waits; one append makes nextSeq 12, 12 <= 11 fails and seq 11 is returned.
         */
        private LocalServerControllerModels.EventsResponse eventsAfter(long after, long requestedWaitMs) {
            long deadline = System.currentTimeMillis() + requestedWaitMs;
            synchronized (this) {
                reconcileProcessState();
                while (nextSeq <= after + 1 && requestedWaitMs > 0 && System.currentTimeMillis() < deadline && isAlive()) {
                    try {
                        // wait releases the monitor so append can run; the floor of 1 ms keeps
                        // wait(0) from blocking with no time limit.
                        wait(Math.max(1L, deadline - System.currentTimeMillis()));
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                LocalServerControllerModels.EventsResponse response = new LocalServerControllerModels.EventsResponse();
                fillStatus(response);
                response.events = new ArrayList<>();
                // Chunks already pushed out by the 2000-event cap are gone, so a poller that fell
                // that far behind gets a gap in seq values.
                for (LocalServerControllerModels.LogEvent event : logs) {
                    if (event.seq > after) response.events.add(event);
                }
                return response;
            }
        }

        private void fillStatus(LocalServerControllerModels.StatusResponse response) {
            reconcileProcessState();
            boolean alive = isAlive();
            response.ok = true;
            response.serverId = serverId;
            response.knownSession = true;
            // A live process never reports STOPPED; it shows RUNNING instead.
            response.state = alive ? ("STOPPED".equals(state) ? "RUNNING" : state) : state;
            response.lifecycleMode = lifecycleMode;
            // pid, start time and uptime are 0 when no process is alive.
            response.pid = alive ? process.pid() : 0L;
            response.startTimeMs = alive ? startTimeMs : 0L;
            response.uptimeMs = alive ? Math.max(0L, System.currentTimeMillis() - startTimeMs) : 0L;
            response.clients = clients.size();
            response.nextSeq = nextSeq;
            response.restartOnCrash = restartOnCrash;
            response.restartAttempts = restartAttempts;
            response.restartMaxAttempts = restartMaxAttempts;
        }

        /**
         * While the output reader still reads the ended process's last output, the exit is left to
         * the wait thread, so the stream clients are not closed before they got that output.
         */
        private synchronized void reconcileProcessState() {
            if (process != null && !process.isAlive() && !outputReader.isAlive()) markExited();
        }

        private synchronized void markExited() {
            // Any exit not preceded by stop counts as a crash.
            boolean crashed = !expectedStop;
            state = crashed ? "CRASHED" : "STOPPED";
            input = null;
            process = null;
            // Stream connections end with the process; clients must reconnect for a new run.
            streamClients.forEach(StreamClient::close);
            streamClients.clear();
            // Only one restart is queued at a time, and state shows STARTING until it runs.
            if (crashed && pendingRestart == null && canRestart()) {
                state = "STARTING";
                restartAttempts++;
                pendingRestart = scheduler.schedule(this::restartAfterCrash, restartDelaySeconds, TimeUnit.SECONDS);
            }
            // Wakes long-polling eventsAfter callers.
            notifyAll();
        }

        private synchronized void append(String text) {
            LocalServerControllerModels.LogEvent event = new LocalServerControllerModels.LogEvent();
            // For example, the 2001st chunk pushes out seq 1, so the buffer keeps seqs 2..2001.
            event.seq = nextSeq++;
            event.text = text;
            logs.addLast(event);
            while (logs.size() > MAX_LOG_EVENTS) logs.removeFirst();
            // The set's iterator is weakly consistent, so removing a failed client while looping
            // does not throw.
            for (StreamClient client : streamClients) {
                try {
                    client.send(text);
                } catch (IOException ex) {
                    removeStreamClient(client);
                }
            }
            // Wakes eventsAfter waiters so they return the new chunk right away.
            notifyAll();
        }

        private synchronized boolean isAlive() {
            return process != null && process.isAlive();
        }

        private synchronized void cancelPendingStop() {
            if (pendingClientStop != null) {
                // cancel(false) does not interrupt a task that has already begun, so a stop or
                // restart already running completes.
                pendingClientStop.cancel(false);
                pendingClientStop = null;
            }
        }

        private synchronized void cancelPendingRestart() {
            if (pendingRestart != null) {
                pendingRestart.cancel(false);
                pendingRestart = null;
            }
        }

        /**
         * Field-by-field copy, so later changes to the caller's request object do not reach the
         * stored settings.
         */
        private LocalServerControllerModels.StartRequest copyRequest(LocalServerControllerModels.StartRequest source) {
            LocalServerControllerModels.StartRequest copy = new LocalServerControllerModels.StartRequest();
            copy.serverId = source.serverId;
            copy.name = source.name;
            copy.path = source.path;
            copy.serverJarPath = source.serverJarPath;
            copy.startupScriptPath = source.startupScriptPath;
            copy.lifecycleMode = source.lifecycleMode;
            copy.restartOnCrash = source.restartOnCrash;
            copy.restartDelaySeconds = source.restartDelaySeconds;
            copy.restartMaxAttempts = source.restartMaxAttempts;
            copy.columns = source.columns;
            copy.rows = source.rows;
            return copy;
        }

        private boolean isWindows() {
            // Case-insensitive check for "win" in the os.name system property.
            return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
    }
}
