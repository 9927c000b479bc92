/*
 * Keeps start, stop and ready timestamps for local instances and uses them to filter incoming
 * state reports, so that passing reports during a start or stop do not flip the shown state.
 * Callers record intents through requestStart, beginStart, requestStop and markReady. resolve then
 * maps each requested state against the current one within fixed grace windows. The state lives in
 * one static concurrent map keyed by instance id, or by path when the id is blank. Instances whose
 * backend type is set to something other than LOCAL pass through untouched.
 */
package beldavex.rebase.localcontrol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;

public final class LifecycleManager {
    /**
     * Grace windows in milliseconds: a start request counts as pending for 90 s and a stop for 20
     * s, and a ready mark shields against STOPPED reports for 15 s.
     */
    private static final long START_GRACE_MS = 90_000L;
    private static final long STOP_GRACE_MS = 20_000L;
    private static final long READY_GRACE_MS = 15_000L;

    /**
     * Holds one entry per instance key; the Lifecycle objects inside it are changed without
     * further locking.
     */
    private static final Map<String, Lifecycle> lifecycles = new ConcurrentHashMap<>();

    private LifecycleManager() {
    }

    /**
     * Unlike beginStart, this leaves any stop timestamp in place. A start requested within 20 s of
     * a stop therefore makes both windows active, and resolve reports STARTING for RUNNING,
     * STOPPED and CRASHED until one window lapses.
     */
    public static void requestStart(Instance inst) {
        if (!isLocal(inst)) {
            return;
        }
        Lifecycle lifecycle = lifecycle(inst);
        lifecycle.startRequestedAt = System.currentTimeMillis();
        lifecycle.ready = false;
        lifecycle.readyAt = 0L;
    }

    /**
     * Opens a fresh start window, cancels any pending stop and clears readiness.
     */
    public static void beginStart(Instance inst) {
        if (!isLocal(inst)) {
            return;
        }
        Lifecycle lifecycle = lifecycle(inst);
        lifecycle.startRequestedAt = System.currentTimeMillis();
        lifecycle.stopRequestedAt = 0L;
        lifecycle.ready = false;
        lifecycle.readyAt = 0L;
    }

    /**
     * Cancels a pending start so that resolve only sees the stop window.
     */
    public static void requestStop(Instance inst) {
        if (!isLocal(inst)) {
            return;
        }
        Lifecycle lifecycle = lifecycle(inst);
        lifecycle.stopRequestedAt = System.currentTimeMillis();
        lifecycle.startRequestedAt = 0L;
        lifecycle.ready = false;
        lifecycle.readyAt = 0L;
    }

    /**
     * Sets the flag that lets resolve accept RUNNING during a start window; readyAt opens the 15 s
     * window that masks an early STOPPED.
     */
    public static void markReady(Instance inst) {
        if (!isLocal(inst)) {
            return;
        }
        Lifecycle lifecycle = lifecycle(inst);
        lifecycle.ready = true;
        lifecycle.readyAt = System.currentTimeMillis();
    }

    /**
     * True only within 20 s of requestStop. A timestamp older than that is reset to zero on read,
     * so later calls skip the age test.
     */
    public static boolean isStopPending(Instance inst) {
        if (!isLocal(inst)) {
            return false;
        }
        Lifecycle lifecycle = lifecycle(inst);
        long now = System.currentTimeMillis();
        if (lifecycle.stopRequestedAt > 0 && now - lifecycle.stopRequestedAt <= STOP_GRACE_MS) {
            return true;
        }
        if (lifecycle.stopRequestedAt > 0) {
            lifecycle.stopRequestedAt = 0L;
        }
        return false;
    }

    /**
     * True within 90 s of a start. Once the window has expired, the start and readiness fields are
     * reset together, so a stale ready flag cannot carry into the next start.
     */
    public static boolean isStartPending(Instance inst) {
        if (!isLocal(inst)) {
            return false;
        }
        Lifecycle lifecycle = lifecycle(inst);
        long now = System.currentTimeMillis();
        if (lifecycle.startRequestedAt > 0 && now - lifecycle.startRequestedAt <= START_GRACE_MS) {
            return true;
        }
        if (lifecycle.startRequestedAt > 0) {
            lifecycle.startRequestedAt = 0L;
            lifecycle.ready = false;
            lifecycle.readyAt = 0L;
        }
        return false;
    }

    /**
     * A null instance is not local. An instance with no backend config or no type counts as local;
     * otherwise the type must equal LOCAL, ignoring case.
     */
    public static boolean isLocal(Instance inst) {
        if (inst == null) {
            return false;
        }
        if (inst.getBackendConfig() != null && inst.getBackendConfig().type != null) {
            return "LOCAL".equalsIgnoreCase(inst.getBackendConfig().type);
        }
        return true;
    }

    /**
     * Returns the state to publish in place of requested. Example: a start is requested at t=0,
     * and RUNNING reported at t=30 s before markReady gives STARTING. After markReady the next
     * RUNNING clears the start window, sets readyAt and gives RUNNING. A STOPPED arriving 10 s
     * later while current is RUNNING still gives RUNNING.
     */
    public static InstanceState resolve(Instance inst, InstanceState current, InstanceState requested) {
        if (!isLocal(inst) || requested == null) {
            return requested;
        }
        String id = id(inst);
        // Without an id there is no key to track state under, so the report passes through.
        if (id.isBlank()) {
            return requested;
        }

        Lifecycle lifecycle = lifecycle(inst);
        long now = System.currentTimeMillis();
        boolean starting = lifecycle.startRequestedAt > 0
                && now - lifecycle.startRequestedAt <= START_GRACE_MS;
        boolean stopping = lifecycle.stopRequestedAt > 0
                && now - lifecycle.stopRequestedAt <= STOP_GRACE_MS;
        boolean recentlyReady = lifecycle.readyAt > 0
                && now - lifecycle.readyAt <= READY_GRACE_MS;

        // A STARTING report is only honored inside a start window; otherwise the current state is
        // kept, and that may be null.
        if (requested == InstanceState.STARTING) {
            return starting ? InstanceState.STARTING : current;
        }

        if (starting && stopping
                && (requested == InstanceState.RUNNING
                || requested == InstanceState.STOPPED
                || requested == InstanceState.CRASHED)) {
            return InstanceState.STARTING;
        }

        // While stopping, any report that suggests the server is up is shown as STOPPED. A real
        // STOPPED or CRASHED ends the start side but keeps the stop timestamp for isStopPending.
        if (stopping) {
            if (requested == InstanceState.RUNNING
                    || requested == InstanceState.STARTING
                    || requested == InstanceState.SAVING
                    || requested == InstanceState.SAVED) {
                return InstanceState.STOPPED;
            }
            if (requested == InstanceState.STOPPED || requested == InstanceState.CRASHED) {
                lifecycle.startRequestedAt = 0L;
                lifecycle.ready = false;
                lifecycle.readyAt = 0L;
                return requested;
            }
        }

        if (starting) {
            if (requested == InstanceState.STOPPED
                    || requested == InstanceState.SAVING
                    || requested == InstanceState.SAVED) {
                return InstanceState.STARTING;
            }
            // RUNNING is held back as STARTING until markReady sets ready.
            if (requested == InstanceState.RUNNING && !lifecycle.ready) {
                return InstanceState.STARTING;
            }
            if (requested == InstanceState.RUNNING) {
                lifecycle.startRequestedAt = 0L;
                lifecycle.readyAt = now;
                return InstanceState.RUNNING;
            }
            if (requested == InstanceState.CRASHED) {
                // A crash during a start drops the whole entry, stop timestamp included.
                clear(id);
                return InstanceState.CRASHED;
            }
        }

        // Ignore a STOPPED report that arrives shortly after the server became ready
        if (recentlyReady && requested == InstanceState.STOPPED && current == InstanceState.RUNNING) {
            return InstanceState.RUNNING;
        }

        // End states drop the entry, and the next lifecycle call creates a fresh one with all
        // fields zero.
        if (requested == InstanceState.STOPPED || requested == InstanceState.CRASHED) {
            clear(id);
        } else if (requested == InstanceState.RUNNING) {
            // Any accepted RUNNING restarts the 15 s window that masks an early STOPPED.
            lifecycle.readyAt = now;
        }
        return requested;
    }

    private static Lifecycle lifecycle(Instance inst) {
        // Creates the entry on first use, so even a read such as isStartPending adds one.
        return lifecycles.computeIfAbsent(id(inst), ignored -> new Lifecycle());
    }

    private static void clear(String id) {
        if (!id.isBlank()) {
            lifecycles.remove(id);
        }
    }

    private static String id(Instance inst) {
        if (inst == null) {
            return "";
        }
        if (inst.getInstanceId() != null && !inst.getInstanceId().isBlank()) {
            return inst.getInstanceId();
        }
        return inst.getPath() != null ? inst.getPath() : "";
    }

    /**
     * Per-instance timestamps in epoch milliseconds, where zero means unset.
     */
    private static final class Lifecycle {
        private long startRequestedAt;
        private long stopRequestedAt;
        private long readyAt;
        private boolean ready;
    }
}
