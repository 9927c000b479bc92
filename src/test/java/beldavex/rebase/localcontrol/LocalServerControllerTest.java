/*
 * Runs shell-script servers through LocalServerControllerClient, which talks to a separate
 * controller process rooted at the rebase.home property. Each instance is a folder holding
 * instance.json and, optionally, start.sh. The controller writes a discovery properties file with
 * its pid and port under home/local-controller. The tests read that file to end the controller and
 * to call its HTTP endpoint directly. One controller serves the whole class and is destroyed after
 * all tests. Output is gathered by daemon reader threads and checked by polling with a deadline.
 */
package beldavex.rebase.localcontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.instance.Instance;

/**
 * Runs fake servers (shell scripts) through the client and the controller process it launches.
 */
public class LocalServerControllerTest {
    /**
     * stty size prints rows then columns, so TermSize(100, 40) shows up as 40 100. The Done line
     * is the ready line, each input line is echoed, and stop makes the script exit 0.
     */
    public static final String ECHO_SERVER = """
            echo "Starting fake server"
            stty size
            echo "Done (1.0s)!"
            while read -r line; do
              if [ "$line" = "stop" ]; then echo "Stopping"; exit 0; fi
              echo "echo: $line"
            done
            """;

    @TempDir
    static Path home;

    @BeforeAll
    static void setHome() {
        // This is set before any client call, so the controller the client launches uses the
        // class's static temp dir as its home.
        System.setProperty("rebase.home", home.toString());
    }

    @AfterAll
    static void stopController() throws Exception {
        stopController(home);
    }

    /** Ends the controller launched under the given home (its shutdown hook stops the servers). */
    public static void stopController(Path home) throws Exception {
        Properties discovery = discovery(home);
        // Without a discovery file no controller was launched, so there is nothing to end.
        if (discovery == null) return;
        // join blocks until the process has exited, so removing the temp dir afterwards does not
        // race it.
        ProcessHandle.of(Long.parseLong(discovery.getProperty("pid"))).ifPresent(p -> {
            p.destroy();
            p.onExit().join();
        });
    }

    static Properties discovery(Path home) throws Exception {
        Path file = LocalServerControllerPaths.discoveryFile(home.resolve("local-controller"));
        if (!Files.isRegularFile(file)) return null;
        Properties properties = new Properties();
        try (var reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    static Instance instance(Path dir, String json, String script) throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("instance.json"), json);
        // A null script writes no start.sh; the token test only needs an instance to make the
        // controller start.
        if (script != null) Files.writeString(dir.resolve("start.sh"), script);
        return Instance.load(dir);
    }

    /** Collects what the connector yields on a background thread. */
    static StringBuffer collect(TtyConnector connector) {
        // StringBuffer is synchronized, so the reader thread can append while the test thread
        // calls toString.
        StringBuffer out = new StringBuffer();
        Thread thread = new Thread(() -> {
            char[] buf = new char[1024];
            try {
                int n;
                while ((n = connector.read(buf, 0, buf.length)) >= 0) out.append(buf, 0, n);
            } catch (Exception ignored) {
            }
        });
        // The read blocks until the stream ends, so a daemon thread keeps a still-open connector
        // from holding the JVM at exit.
        thread.setDaemon(true);
        thread.start();
        return out;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits are capped at 15 seconds and polled every 100 ms; a timeout fails with the awaited
        // step's name.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    static String state(Instance inst) {
        return LocalServerControllerClient.status(inst).state;
    }

    @Test
    void startAttachInputReplayStopAndRestartKeepsSize(@TempDir Path dir) throws Exception {
        Instance inst = instance(dir.resolve("echo"), "{\"id\":\"echo1\"}", ECHO_SERVER);
        // The first start records this size, which the later restart without a size must reuse.
        TtyConnector first = LocalServerControllerClient.startAndAttach(inst, new TermSize(100, 40));
        StringBuffer out = collect(first);
        await("ready line", () -> out.toString().contains("Done (1.0s)!"));
        assertTrue(out.toString().contains("40 100"), out.toString());
        assertEquals("RUNNING", state(inst));

        first.write("say hi\n");
        await("echo", () -> out.toString().contains("echo: say hi"));

        // A second client gets the log so far replayed, then live output.
        TtyConnector second = LocalServerControllerClient.attachIfRunning(inst, new TermSize(100, 40));
        assertNotNull(second);
        StringBuffer replay = collect(second);
        await("replay", () -> replay.toString().contains("Starting fake server") && replay.toString().contains("echo: say hi"));
        second.write("again\n");
        await("live echo on both", () -> out.toString().contains("echo: again") && replay.toString().contains("echo: again"));

        // The state is checked right after stop returns, so stop has to wait for the server to
        // end; exit code 0 comes from the script's stop branch.
        LocalServerControllerClient.stop(inst);
        assertEquals("STOPPED", state(inst));
        assertEquals(0, first.waitFor());
        await("stream end", () -> !first.isConnected() && !second.isConnected());

        // A start without a size launches with the size kept from the earlier start.
        LocalServerControllerClient.start(inst);
        // A null size attaches without sending one, so the 40 100 output must come from the size
        // kept by the controller.
        TtyConnector third = LocalServerControllerClient.attachIfRunning(inst, null);
        assertNotNull(third);
        StringBuffer again = collect(third);
        await("restart size", () -> again.toString().contains("Done (1.0s)!"));
        assertTrue(again.toString().contains("40 100"), again.toString());
        LocalServerControllerClient.stop(inst);
        // Once the server is stopped, attachIfRunning gives null instead of a connector.
        assertNull(LocalServerControllerClient.attachIfRunning(inst, null));
    }

    @Test
    void crashRestartsInPersistentModeUntilAttemptsRunOut(@TempDir Path dir) throws Exception {
        // Each run appends a line and exits 3. With restart on crash, a one-second delay and two
        // attempts, there are three runs in all (the first plus two restarts) before the state
        // stays CRASHED.
        Instance inst = instance(dir.resolve("crash"),
                "{\"id\":\"crash1\",\"localRestartOnCrash\":true,\"localRestartDelaySeconds\":1,\"localRestartMaxAttempts\":2}",
                "echo run >> runs.txt\nexit 3\n");
        Path runs = dir.resolve("crash/runs.txt");
        LocalServerControllerClient.start(inst);
        await("crashed for good", () -> "CRASHED".equals(state(inst)));
        assertEquals(3, Files.readAllLines(runs).size());
        assertEquals(2, LocalServerControllerClient.status(inst).restartAttempts);
        // Waiting 2.5 seconds, more than twice the restart delay, shows that no further restart
        // follows once the attempts are used up.
        Thread.sleep(2500);
        assertEquals("CRASHED", state(inst));
        assertEquals(3, Files.readAllLines(runs).size());
    }

    @Test
    void clientModeStopsAfterLastClientDetaches(@TempDir Path dir) throws Exception {
        Instance inst = instance(dir.resolve("client"), "{\"id\":\"client1\",\"localLifecycleMode\":\"client\"}", ECHO_SERVER);
        TtyConnector one = LocalServerControllerClient.startAndAttach(inst, new TermSize(80, 24));
        TtyConnector two = LocalServerControllerClient.attachIfRunning(inst, null);
        StringBuffer out = collect(one);
        await("ready line", () -> out.toString().contains("Done ("));
        // Closing one leaves two attached, so the server is still running 3.5 seconds later.
        one.close();
        Thread.sleep(3500);
        assertEquals("RUNNING", state(inst));
        two.close();
        // Closing detaches twice (the request and the stream's end); attaching again within the
        // grace period keeps the server running.
        Thread.sleep(500);
        TtyConnector three = LocalServerControllerClient.attachIfRunning(inst, null);
        // This lands 3.5 seconds after two closed, and the server still runs because three
        // attached within the grace period.
        Thread.sleep(3000);
        assertEquals("RUNNING", state(inst));
        three.close();
        await("stopped after last detach", () -> "STOPPED".equals(state(inst)));
    }

    @Test
    void wrongOrMissingTokenGets401() throws Exception {
        // A status call is enough to launch the controller, so its discovery file exists from here
        // on.
        LocalServerControllerClient.status(instance(home.resolve("any"), "{}", null));
        Properties discovery = discovery(home);
        for (String header : List.of("Bearer wrong", "")) {
            HttpURLConnection connection = (HttpURLConnection) URI.create(
                    "http://127.0.0.1:" + discovery.getProperty("port") + "/status?serverId=echo1").toURL().openConnection();
            // The empty string sends no Authorization header at all; both that and a wrong bearer
            // token must get 401.
            if (!header.isEmpty()) connection.setRequestProperty("Authorization", header);
            assertEquals(401, connection.getResponseCode());
        }
    }
}
