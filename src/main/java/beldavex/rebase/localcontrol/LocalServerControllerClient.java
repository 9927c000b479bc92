package beldavex.rebase.localcontrol;

import com.google.gson.Gson;
import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import beldavex.rebase.instance.Instance;

public final class LocalServerControllerClient {
    /**
     * One Gson instance encodes every request body and decodes every response.
     */
    private static final Gson GSON = new Gson();
    /**
     * Serializes endpoint discovery and launching within this JVM; the file lock in ensure does
     * the same across processes.
     */
    private static final Object ENSURE_LOCK = new Object();
    /**
     * A controller reporting a lower protocol version is treated as unusable, and a new one is
     * launched.
     */
    private static final int REQUIRED_PROTOCOL_VERSION = 2;
    /**
     * Cached endpoint; it is volatile so that the unlocked fast path in ensure sees writes made
     * under ENSURE_LOCK.
     */
    private static volatile Endpoint endpoint;

    private LocalServerControllerClient() {
    }

    /**
     * Sends the terminal size with the start request so the server starts at that size, then
     * attaches. Any error message from the controller becomes the IOException text; a null body,
     * or ok=false without a message, gets a generic one.
     */
    public static TtyConnector startAndAttach(Instance inst, TermSize size) throws IOException {
        Endpoint ep = ensure();
        LocalServerControllerModels.StartRequest start = requestFor(inst);
        applySize(start, size);
        LocalServerControllerModels.StatusResponse started =
                post(ep, "/start", start, LocalServerControllerModels.StatusResponse.class);
        if (started == null || !started.ok) {
            throw new IOException(started != null && started.error != null ? started.error : "Failed to start server");
        }

        // A fresh client id for each attach lets the controller tell this terminal apart from
        // others attached to the same server. The same id is reused for the stream handshake and
        // for later detach.
        String clientId = UUID.randomUUID().toString();
        LocalServerControllerModels.ClientRequest attach = new LocalServerControllerModels.ClientRequest();
        attach.serverId = start.serverId;
        attach.clientId = clientId;
        LocalServerControllerModels.StatusResponse attached =
                post(ep, "/attach", attach, LocalServerControllerModels.StatusResponse.class);
        if (attached == null || !attached.ok) {
            throw new IOException(attached != null && attached.error != null ? attached.error : "Failed to attach server");
        }

        // The stream is opened only after /attach succeeds, because the handshake names the same
        // client id.
        return new LocalServerControllerTtyConnector(ep, start.serverId, clientId, openStream(ep, start.serverId, clientId));
    }

    /**
     * Sends the same start request as startAndAttach, but without a size and without attaching a
     * terminal.
     */
    public static void start(Instance inst) throws IOException {
        Endpoint ep = ensure();
        LocalServerControllerModels.StartRequest start = requestFor(inst);
        LocalServerControllerModels.StatusResponse started =
                post(ep, "/start", start, LocalServerControllerModels.StatusResponse.class);
        if (started == null || !started.ok) {
            throw new IOException(started != null && started.error != null ? started.error : "Failed to start server");
        }
    }

    /**
     * Returns null rather than throwing when the controller says the server is not running: a
     * missing body, ok=false, a pid of zero or less, or a state other than RUNNING.
     */
    public static TtyConnector attachIfRunning(Instance inst, TermSize size) throws IOException {
        Endpoint ep = ensure();
        String serverId = serverId(inst);
        LocalServerControllerModels.StatusResponse status =
                get(ep, "/status?serverId=" + enc(serverId), LocalServerControllerModels.StatusResponse.class, 1500);
        if (status == null || !status.ok || status.pid <= 0 || !"RUNNING".equalsIgnoreCase(status.state)) {
            return null;
        }

        String clientId = UUID.randomUUID().toString();
        LocalServerControllerModels.ClientRequest attach = new LocalServerControllerModels.ClientRequest();
        attach.serverId = serverId;
        attach.clientId = clientId;
        LocalServerControllerModels.StatusResponse attached =
                post(ep, "/attach", attach, LocalServerControllerModels.StatusResponse.class);
        if (attached == null || !attached.ok) {
            throw new IOException(attached != null && attached.error != null ? attached.error : "Failed to attach server");
        }

        // No start request carries the size here, so the terminal size is sent after attaching;
        // resize errors are ignored.
        resize(ep, serverId, size);
        return new LocalServerControllerTtyConnector(ep, serverId, clientId, openStream(ep, serverId, clientId));
    }

    /**
     * Works on a best-effort basis: every failure, including one while obtaining the endpoint, is
     * swallowed. Because ensure may launch a controller, a stop can start one when none is
     * running.
     */
    public static void stop(Instance inst) {
        try {
            Endpoint ep = ensure();
            LocalServerControllerModels.ClientRequest request = new LocalServerControllerModels.ClientRequest();
            request.serverId = serverId(inst);
            post(ep, "/stop", request, LocalServerControllerModels.StatusResponse.class);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null on any failure, so callers cannot tell an unreachable controller from a missing
     * body.
     */
    public static LocalServerControllerModels.StatusResponse status(Instance inst) {
        try {
            Endpoint ep = ensure();
            return get(ep, "/status?serverId=" + enc(serverId(inst)), LocalServerControllerModels.StatusResponse.class, 1500);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses existingEndpoint, so it never launches a controller; with none running, the settings
     * are not sent.
     */
    public static void configure(Instance inst) {
        try {
            Endpoint ep = existingEndpoint();
            if (ep != null) {
                post(ep, "/configure", requestFor(inst), LocalServerControllerModels.StatusResponse.class);
            }
        } catch (Exception ignored) {
        }
    }

    static void detach(Endpoint endpoint, String serverId, String clientId) {
        try {
            LocalServerControllerModels.ClientRequest request = new LocalServerControllerModels.ClientRequest();
            request.serverId = serverId;
            request.clientId = clientId;
            post(endpoint, "/detach", request, LocalServerControllerModels.BasicResponse.class);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends text to the server. A null body or ok=false raises an IOException, carrying the
     * controller's message when one is present.
     */
    static void command(Endpoint endpoint, String serverId, String command) throws IOException {
        LocalServerControllerModels.CommandRequest request = new LocalServerControllerModels.CommandRequest();
        request.serverId = serverId;
        request.command = command;
        LocalServerControllerModels.BasicResponse response =
                post(endpoint, "/command", request, LocalServerControllerModels.BasicResponse.class);
        if (response == null || !response.ok) {
            throw new IOException(response != null && response.error != null ? response.error : "Command failed");
        }
    }

    /**
     * Byte variant of command; Gson serializes the byte array as a JSON array of numbers.
     */
    static void command(Endpoint endpoint, String serverId, byte[] bytes) throws IOException {
        LocalServerControllerModels.CommandRequest request = new LocalServerControllerModels.CommandRequest();
        request.serverId = serverId;
        request.bytes = bytes;
        LocalServerControllerModels.BasicResponse response =
                post(endpoint, "/command", request, LocalServerControllerModels.BasicResponse.class);
        if (response == null || !response.ok) {
            throw new IOException(response != null && response.error != null ? response.error : "Command failed");
        }
    }

    static void resize(Endpoint endpoint, String serverId, TermSize size) {
        if (size == null) {
            return;
        }
        try {
            LocalServerControllerModels.ResizeRequest request = new LocalServerControllerModels.ResizeRequest();
            request.serverId = serverId;
            request.columns = size.getColumns();
            request.rows = size.getRows();
            post(endpoint, "/resize", request, LocalServerControllerModels.BasicResponse.class);
        } catch (Exception ignored) {
        }
    }

    /**
     * Long-polls for events past the given after value. The read timeout is waitMs plus 1.5 s and
     * never under 2 s, so the controller can hold the request for the full wait: waitMs 10000
     * gives 11500 ms, and waitMs 0 gives 2000 ms.
     */
    static LocalServerControllerModels.EventsResponse events(Endpoint endpoint, String serverId, long after, long waitMs)
            throws IOException {
        return get(endpoint,
                "/events?serverId=" + enc(serverId) + "&after=" + after + "&waitMs=" + waitMs,
                LocalServerControllerModels.EventsResponse.class,
                (int) Math.max(2000, waitMs + 1500));
    }

    /**
     * Returns a live controller endpoint that passes /ping and /features, launching one if needed.
     * The check runs once without the lock for the common case and again inside it, because
     * another thread may have set endpoint while this one waited.
     */
    private static Endpoint ensure() throws IOException {
        Endpoint current = endpoint;
        if (current != null && ping(current) && supportsRequiredFeatures(current)) {
            return current;
        }

        synchronized (ENSURE_LOCK) {
            current = endpoint;
            if (current != null && ping(current) && supportsRequiredFeatures(current)) {
                return current;
            }

            Path runtimeDir = LocalServerControllerPaths.runtimeDir();
            // The lock file and the discovery file live in the runtime directory, so the directory
            // must exist first.
            Files.createDirectories(runtimeDir);
            // The file lock keeps concurrent clients from launching more than one controller
            try (FileChannel channel = FileChannel.open(LocalServerControllerPaths.lockFile(runtimeDir),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                // Inside the file lock, a controller started by another process may already be
                // listed in the discovery file.
                Endpoint discovered = readDiscovery(runtimeDir);
                if (discovered != null && ping(discovered) && supportsRequiredFeatures(discovered)) {
                    endpoint = discovered;
                    return discovered;
                }

                // After launching, the discovery file is polled every 150 ms for up to 10 s. The
                // file lock stays held throughout, so other clients wait rather than launch a
                // second controller.
                launch(runtimeDir);

                long deadline = System.currentTimeMillis() + 10_000;
                while (System.currentTimeMillis() < deadline) {
                    discovered = readDiscovery(runtimeDir);
                    if (discovered != null && ping(discovered) && supportsRequiredFeatures(discovered)) {
                        endpoint = discovered;
                        return discovered;
                    }
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before turning the interruption into an
                        // IOException.
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while starting local controller", e);
                    }
                }
            }
        }

        // Reached only when the 10 s poll ends without a usable endpoint; the file lock has been
        // released by then.
        throw new IOException("Local server controller did not start");
    }

    /**
     * Works like ensure but never launches a controller or takes a lock; returns null when no
     * usable controller is found.
     */
    private static Endpoint existingEndpoint() {
        Endpoint current = endpoint;
        if (current != null && ping(current) && supportsRequiredFeatures(current)) {
            return current;
        }
        Endpoint discovered = readDiscovery(LocalServerControllerPaths.runtimeDir());
        if (discovered != null && ping(discovered) && supportsRequiredFeatures(discovered)) {
            endpoint = discovered;
            return discovered;
        }
        return null;
    }

    /**
     * Reads port, streamPort, token and pid as Java properties. A missing port or streamPort
     * defaults to 0 and a missing token to empty, and any of these makes the file unusable. A pid
     * naming a process that exists but is no longer alive also rejects it, and any read or number
     * format error yields null.
     */
    private static Endpoint readDiscovery(Path runtimeDir) {
        Path file = LocalServerControllerPaths.discoveryFile(runtimeDir);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (java.io.Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            int port = Integer.parseInt(properties.getProperty("port", "0"));
            int streamPort = Integer.parseInt(properties.getProperty("streamPort", "0"));
            String token = properties.getProperty("token", "");
            long pid = Long.parseLong(properties.getProperty("pid", "0"));
            if (port <= 0 || streamPort <= 0 || token.isBlank()) {
                return null;
            }
            if (pid > 0 && ProcessHandle.of(pid).isPresent() && !ProcessHandle.of(pid).get().isAlive()) {
                return null;
            }
            return new Endpoint(port, streamPort, token);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Starts the controller with the same Java runtime as this process and a class path derived
     * from this one. Standard output and standard error both go to the log file, and the process
     * handle is not kept.
     */
    private static void launch(Path runtimeDir) throws IOException {
        Path javaBinary = Path.of(System.getProperty("java.home"), "bin", isWindows() ? "java.exe" : "java");
        String classPath = controllerClassPath();
        List<String> command = controllerCommand(javaBinary, runtimeDir, classPath);

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectOutput(LocalServerControllerPaths.logFile(runtimeDir).toFile());
        builder.redirectErrorStream(true);
        builder.start();
    }

    private static List<String> controllerCommand(Path javaBinary, Path runtimeDir, String classPath) throws IOException {
        List<String> command = List.of(
                javaBinary.toString(),
                "-Dfile.encoding=UTF-8",
                "-cp",
                classPath,
                LocalServerControllerMain.class.getName(),
                runtimeDir.toString());
        if (!isWindows() || commandLength(command) <= 30_000) {
            return command;
        }

        // Long command lines on Windows are passed through a Java argument file instead
        Path argsFile = runtimeDir.resolve("local-server-controller.args");
        String args = String.join(System.lineSeparator(), List.of(
                "-Dfile.encoding=UTF-8",
                "-cp",
                quoteArgFileValue(classPath),
                LocalServerControllerMain.class.getName(),
                quoteArgFileValue(runtimeDir.toString())));
        Files.writeString(argsFile, args, StandardCharsets.UTF_8);
        return List.of(javaBinary.toString(), "@" + argsFile.toString());
    }

    /**
     * Each part counts its length plus one separator, and a null part counts as one. For example,
     * -cp and x give 4 + 2 = 6.
     */
    private static int commandLength(List<String> command) {
        int length = 0;
        for (String part : command) {
            length += part != null ? part.length() + 1 : 1;
        }
        return length;
    }

    /**
     * Wraps the value in double quotes for the argument file, doubling backslashes and escaping
     * quotes, because quoted strings there treat backslash as an escape: C:\app becomes "C:\\app".
     */
    private static String quoteArgFileValue(String value) {
        String safe = value != null ? value : "";
        return "\"" + safe.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * A controller counts as alive when /ping returns ok=true within 1.2 s; any error counts as
     * not alive.
     */
    private static boolean ping(Endpoint endpoint) {
        try {
            LocalServerControllerModels.BasicResponse response =
                    get(endpoint, "/ping", LocalServerControllerModels.BasicResponse.class, 1200);
            return response != null && response.ok;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Requires ok, autoRestart and a protocol version of at least 2. An older controller fails
     * this even when /ping succeeds, and ensure then launches a new one.
     */
    private static boolean supportsRequiredFeatures(Endpoint endpoint) {
        try {
            LocalServerControllerModels.ControllerInfo response =
                    get(endpoint, "/features", LocalServerControllerModels.ControllerInfo.class, 1200);
            return response != null
                    && response.ok
                    && response.autoRestart
                    && response.protocolVersion >= REQUIRED_PROTOCOL_VERSION;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rebuilds this JVM's class path for the controller, keeping entries in order and skipping
     * blank ones. Example: /p/build/libs/app.jar becomes whichever of /p/build/classes/java/main,
     * /p/build/classes/kotlin/main and /p/build/resources/main exist. An empty class path yields
     * an empty string.
     */
    private static String controllerClassPath() {
        String classPath = System.getProperty("java.class.path");
        if (classPath == null || classPath.isBlank()) {
            return "";
        }
        List<String> entries = new ArrayList<>();
        // The -1 limit keeps trailing empty entries, and the blank check then drops them.
        for (String raw : classPath.split(java.io.File.pathSeparator, -1)) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            Path path = Path.of(raw);
            // A jar from build/libs is replaced by the project's compiled class and resource folders
            if (isBuildLibJar(path)) {
                Path project = path.getParent().getParent().getParent();
                addIfExists(entries, project.resolve("build").resolve("classes").resolve("java").resolve("main"));
                addIfExists(entries, project.resolve("build").resolve("classes").resolve("kotlin").resolve("main"));
                addIfExists(entries, project.resolve("build").resolve("resources").resolve("main"));
            } else {
                entries.add(raw);
            }
        }
        return String.join(java.io.File.pathSeparator, entries);
    }

    /**
     * Matches a .jar file whose parent folder is named libs inside a folder named build, ignoring
     * case. There must also be one more ancestor above build to serve as the project folder.
     */
    private static boolean isBuildLibJar(Path path) {
        if (path == null || path.getParent() == null || path.getParent().getParent() == null
                || path.getParent().getParent().getParent() == null) {
            return false;
        }
        String fileName = path.getFileName() != null ? path.getFileName().toString().toLowerCase() : "";
        if (!fileName.endsWith(".jar")) {
            return false;
        }
        Path libs = path.getParent();
        Path build = libs.getParent();
        return "libs".equalsIgnoreCase(libs.getFileName().toString())
                && "build".equalsIgnoreCase(build.getFileName().toString());
    }

    private static void addIfExists(List<String> entries, Path path) {
        if (Files.exists(path)) {
            entries.add(path.toString());
        }
    }

    /**
     * Fills the start request from the instance settings. When restartOnCrash is set, the
     * lifecycle mode is forced to persistent whatever the instance's own mode is.
     */
    private static LocalServerControllerModels.StartRequest requestFor(Instance inst) throws IOException {
        if (inst == null) {
            throw new IOException("Instance cannot be null");
        }
        LocalServerControllerModels.StartRequest request = new LocalServerControllerModels.StartRequest();
        request.serverId = serverId(inst);
        request.name = inst.getName();
        request.path = inst.getPath();
        request.serverJarPath = inst.getBestServerJarPath();
        request.startupScriptPath = inst.getBestStartupScriptPath();
        request.restartOnCrash = inst.isLocalRestartOnCrash();
        request.lifecycleMode = request.restartOnCrash ? "persistent" : inst.getLocalLifecycleMode();
        request.restartDelaySeconds = inst.getLocalRestartDelaySeconds();
        request.restartMaxAttempts = inst.getLocalRestartMaxAttempts();
        return request;
    }

    private static void applySize(LocalServerControllerModels.StartRequest request, TermSize size) {
        if (request == null || size == null) {
            return;
        }
        request.columns = size.getColumns();
        request.rows = size.getRows();
    }

    /**
     * Uses the same derivation as the key in LifecycleManager: a non-blank instance id, else the
     * path, else an empty string.
     */
    private static String serverId(Instance inst) {
        if (inst == null) {
            return "";
        }
        if (inst.getInstanceId() != null && !inst.getInstanceId().isBlank()) {
            return inst.getInstanceId();
        }
        return inst.getPath() != null ? inst.getPath() : "";
    }

    private static <T> T get(Endpoint endpoint, String path, Class<T> type, int timeoutMs) throws IOException {
        HttpURLConnection connection = open(endpoint, path, "GET", timeoutMs);
        return readResponse(connection, type);
    }

    /**
     * POSTs with a 5 s timeout; fixed-length streaming sends the JSON body with its exact UTF-8
     * byte length.
     */
    private static <T> T post(Endpoint endpoint, String path, Object body, Class<T> type) throws IOException {
        HttpURLConnection connection = open(endpoint, path, "POST", 5000);
        connection.setDoOutput(true);
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
        return readResponse(connection, type);
    }

    /**
     * Performs the handshake on the stream port: the token, server id and client id are written
     * with writeUTF, then one UTF string is read back. OK accepts the stream, and any other text
     * becomes the error message. Connect waits up to 2.5 s.
     */
    private static Socket openStream(Endpoint endpoint, String serverId, String clientId) throws IOException {
        Socket socket = new Socket();
        try {
            // Disables Nagle batching so that small terminal writes go out without delay.
            socket.setTcpNoDelay(true);
            socket.connect(new java.net.InetSocketAddress("127.0.0.1", endpoint.streamPort), 2500);
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            output.writeUTF(endpoint.token);
            output.writeUTF(serverId);
            output.writeUTF(clientId);
            output.flush();

            DataInputStream input = new DataInputStream(socket.getInputStream());
            String response = input.readUTF();
            if (!"OK".equals(response)) {
                throw new IOException(response != null && !response.isBlank() ? response : "Terminal stream failed");
            }
            return socket;
        } catch (IOException ex) {
            // A failed connect, a failed handshake or a refusal closes the socket before the error
            // is raised.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw ex;
        }
    }

    private static HttpURLConnection open(Endpoint endpoint, String path, String method, int timeoutMs) throws IOException {
        // Only the loopback address is used, and the token from discovery goes with each request.
        URL url = new URL("http://127.0.0.1:" + endpoint.port + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setRequestProperty("Authorization", "Bearer " + endpoint.token);
        return connection;
    }

    /**
     * For status 400 and above the error body is parsed into the same type, so callers read ok and
     * error rather than catching an HTTP error.
     */
    private static <T> T readResponse(HttpURLConnection connection, Class<T> type) throws IOException {
        try (java.io.Reader reader = new InputStreamReader(
                connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    /**
     * Null becomes an empty parameter value.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * port serves the HTTP requests, streamPort the terminal stream, and token is sent on both.
     */
    record Endpoint(int port, int streamPort, String token) {
    }
}
