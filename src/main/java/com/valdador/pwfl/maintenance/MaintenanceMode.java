package com.valdador.pwfl.maintenance;

import java.time.Instant;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Whether the program is in maintenance (administrators switch it on now or at a time, with a message for
 * the users). A scheduled maintenance begins when its time has come. The state lives in this node's memory.
 */
@Component
public class MaintenanceMode {

    private boolean enabled;
    private Instant scheduled;
    private String message;

    /** True while maintenance is on, including once a scheduled start has passed. */
    public synchronized boolean enabled() {
        if (scheduled != null && !Instant.now().isBefore(scheduled)) {
            enabled = true;
            scheduled = null;
        }
        return enabled;
    }

    /** The start of a maintenance still to come. */
    public synchronized Optional<Instant> scheduled() {
        enabled();
        return Optional.ofNullable(scheduled);
    }

    public synchronized String message() {
        return message;
    }

    public synchronized void enable(String message) {
        this.enabled = true;
        this.scheduled = null;
        this.message = message;
    }

    public synchronized void schedule(Instant time, String message) {
        this.scheduled = time;
        this.message = message;
    }

    public synchronized void disable() {
        this.enabled = false;
        this.message = null;
    }

    /** Drops a scheduled start; maintenance already on stays on. */
    public synchronized void cancel() {
        this.scheduled = null;
    }
}
