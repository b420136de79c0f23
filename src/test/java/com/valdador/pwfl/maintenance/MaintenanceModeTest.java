/*
 * Walks one MaintenanceMode through four steps: scheduling for the future, cancelling, scheduling
 * for a past time and disabling. After each step it checks enabled() and scheduled().
 */
package com.valdador.pwfl.maintenance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

/** Maintenance as the administration's maintenance endpoints switch it. */
public class MaintenanceModeTest {

    @Test
    public void aScheduledMaintenanceBeginsWhenItsTimeHasComeAndOnlyCancelsWhileStillToCome() {
        MaintenanceMode mode = new MaintenanceMode();
        // One hour ahead: the maintenance is scheduled but not on yet.
        mode.schedule(Instant.now().plusSeconds(3600), "tonight");
        assertFalse(mode.enabled());
        assertTrue(mode.scheduled().isPresent());
        mode.cancel();
        assertFalse(mode.scheduled().isPresent());

        // A time already past: maintenance is on and nothing stays scheduled, so the cancel below
        // changes nothing and only disable ends it.
        mode.schedule(Instant.now().minusSeconds(1), "now");
        assertTrue(mode.enabled());
        assertFalse(mode.scheduled().isPresent());
        mode.cancel();
        assertTrue(mode.enabled());
        mode.disable();
        assertFalse(mode.enabled());
    }
}
