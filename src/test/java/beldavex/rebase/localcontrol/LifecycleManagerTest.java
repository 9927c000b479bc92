package beldavex.rebase.localcontrol;

import static beldavex.rebase.instance.InstanceState.CRASHED;
import static beldavex.rebase.instance.InstanceState.RUNNING;
import static beldavex.rebase.instance.InstanceState.STARTING;
import static beldavex.rebase.instance.InstanceState.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.instance.Instance;

class LifecycleManagerTest {

    @Test
    void resolveHoldsBackReportsDuringTransitions(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("remote"));
        Files.writeString(dir.resolve("remote/instance.json"), "{\"backend\":{\"type\":\"REMOTE\"}}");
        Instance remote = Instance.load(dir.resolve("remote"));
        assertEquals(STARTING, LifecycleManager.resolve(remote, RUNNING, STARTING));

        // No window open: a STARTING report keeps the current state, others pass.
        Instance idle = Instance.load(dir.resolve("idle"));
        assertEquals(RUNNING, LifecycleManager.resolve(idle, RUNNING, STARTING));
        assertEquals(STOPPED, LifecycleManager.resolve(idle, RUNNING, STOPPED));

        // Start: STOPPED and an early RUNNING show STARTING until the ready line was seen.
        Instance start = Instance.load(dir.resolve("start"));
        LifecycleManager.beginStart(start);
        assertEquals(STARTING, LifecycleManager.resolve(start, STOPPED, STOPPED));
        assertEquals(STARTING, LifecycleManager.resolve(start, STARTING, RUNNING));
        LifecycleManager.markReady(start);
        assertEquals(RUNNING, LifecycleManager.resolve(start, STARTING, RUNNING));
        // A STOPPED report just after becoming ready is ignored; from another state it passes.
        assertEquals(RUNNING, LifecycleManager.resolve(start, RUNNING, STOPPED));
        assertEquals(STOPPED, LifecycleManager.resolve(start, STARTING, STOPPED));

        // Stop: a late RUNNING shows STOPPED; a stop then a start shows STARTING.
        Instance stop = Instance.load(dir.resolve("stop"));
        LifecycleManager.requestStop(stop);
        assertEquals(STOPPED, LifecycleManager.resolve(stop, RUNNING, RUNNING));
        assertEquals(CRASHED, LifecycleManager.resolve(stop, RUNNING, CRASHED));
        LifecycleManager.requestStart(stop);
        assertEquals(STARTING, LifecycleManager.resolve(stop, STOPPED, RUNNING));
        assertEquals(STARTING, LifecycleManager.resolve(stop, STARTING, STOPPED));

        // A crash during a start ends the tracking: a later STARTING report is no longer honoured.
        Instance crash = Instance.load(dir.resolve("crash"));
        LifecycleManager.beginStart(crash);
        assertEquals(CRASHED, LifecycleManager.resolve(crash, STARTING, CRASHED));
        assertEquals(CRASHED, LifecycleManager.resolve(crash, CRASHED, STARTING));
    }
}
