/*
 * Runs an instance through the instance-details screen. Each case writes instance.json and a
 * start.sh ending in LocalServerControllerTest.ECHO_SERVER, constructs Rebase on a shared static
 * home, then starts, sends a command and stops. At each step it waits until the matching status
 * and console lines are rendered. The second case prefixes the script so that its first run exits
 * 1, under a configuration that restarts on crash. The controller for home is stopped once after
 * all tests.
 */
package beldavex.rebase.ui.screens.instance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.localcontrol.LocalServerControllerTest;
import beldavex.rescreen.Main;

class InstanceScreenTest {
    @TempDir
    static Path home;

    @AfterAll
    static void stopController() throws Exception {
        LocalServerControllerTest.stopController(home);
    }

    private static String awaitShown(String... parts) throws InterruptedException {
        // Fifteen seconds of wall-clock time; each round rereads show, needs every part to be
        // present, and waits 200 ms through the wait command.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            String shown = Main.command("show");
            boolean all = true;
            for (String part : parts) all &= shown.contains(part);
            if (all) return shown;
            assertTrue(System.currentTimeMillis() < deadline, "not shown: " + String.join(", ", parts) + "\n" + shown);
            Main.command("wait 200");
        }
    }

    @Test
    void startSendAndStopFromTheScreen(@TempDir Path dir) throws Exception {
        startSendAndStop(dir, "{\"id\":\"screen1\",\"name\":\"Demo\"}", "");
    }

    /**
     * The first run exits 1, so Start shows the run that the controller restarts.
     */
    @Test
    void followsTheRestartAfterACrash(@TempDir Path dir) throws Exception {
        // The marker file ran does not exist on the first run, so it is created, "first" is
        // printed and the script exits 1. Any later run skips the prefix and reaches the echo
        // server one second after the crash.
        startSendAndStop(dir, "{\"id\":\"screen2\",\"name\":\"Demo\",\"localRestartOnCrash\":true,\"localRestartDelaySeconds\":1}",
                "[ -f ran ] || { touch ran; echo first; exit 1; }\n");
    }

    private static void startSendAndStop(Path dir, String json, String scriptStart) throws Exception {
        System.setProperty("rebase.home", home.toString());
        Files.writeString(dir.resolve("instance.json"), json);
        Files.writeString(dir.resolve("start.sh"), scriptStart + LocalServerControllerTest.ECHO_SERVER);
        new Rebase(home);

        Main.command("open instance-details " + dir);
        awaitShown("Demo - STOPPED");
        Main.command("click Start");
        awaitShown("Demo - RUNNING", "| Done (1.0s)!");
        Main.command("type Command say hi");
        Main.command("click Send");
        awaitShown("| echo: say hi");
        Main.command("click Stop");
        awaitShown("Demo - STOPPED", "| Stopping");
        Main.command("click Close");
    }
}
