package com.valdador.pwfl.web.controller.api.administration.maintenance;

import java.time.Instant;

/** Whether maintenance is on, and when a scheduled one begins (null when none is scheduled). */
public record MaintenanceStatusDto(boolean enabled, Instant scheduled) {
}
