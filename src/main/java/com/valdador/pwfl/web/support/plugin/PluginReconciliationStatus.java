/*
 * Flattens a framework ReconciliationStatus into JSON-friendly values. State, version and content
 * id each become a triple of actual string, expected string and synced flag, and the update time
 * is formatted as ISO.
 */
package com.valdador.pwfl.web.support.plugin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.plugin.framework.ContentId;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.core.ReconciliationStatus;
import com.valdador.pwfl.util.JacksonFormats;

import java.time.Instant;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.NonNull;

public record PluginReconciliationStatus(
        @NonNull PropertySyncStatus state,
        @NonNull PropertySyncStatus version,
        @NonNull PropertySyncStatus contentId,
        @JacksonFormats.InstantAsIso Instant updated) {

    @JsonProperty
    public boolean isSynced() {
        // True only when state, version and content id all report synced. One unsynced property
        // makes the whole plugin count as unsynced in NodesReconciliationStatus.synced.
        return Stream.of(state, version, contentId)
                .allMatch(PropertySyncStatus::synced);
    }

    public static PluginReconciliationStatus from(ReconciliationStatus status) {
        return new PluginReconciliationStatus(
                from(status.state(), Enum::name),
                from(status.version(), Version::toString),
                from(status.contentId(), ContentId::toString),
                status.updated()
        );
    }

    /**
     * Missing actual or expected values become empty strings so that the non-null string fields
     * hold. The synced flag is copied from the property itself, not worked out by comparing the
     * two strings.
     */
    private static <T> PropertySyncStatus from(ReconciliationStatus.Property<T> property, Function<T, String> toString) {
        return new PropertySyncStatus(
                Optional.ofNullable(property.actual()).map(toString).orElse(""),
                Optional.ofNullable(property.expected()).map(toString).orElse(""),
                property.isSynced()
        );
    }

    public record PropertySyncStatus(@NonNull String actual, @NonNull String expected, boolean synced) { }
}
