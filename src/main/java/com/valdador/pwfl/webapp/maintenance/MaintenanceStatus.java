/*
 * Carries the status text shown on the maintenance page; Lombok's @NonNull makes a null status
 * throw.
 */
package com.valdador.pwfl.webapp.maintenance;

import lombok.NonNull;

public record MaintenanceStatus(@NonNull String status) {
}
