/*
 * Serves REST endpoints under /maintenance that report maintenance mode and switch it on, schedule
 * it, switch it off or cancel a schedule. Each changing endpoint first calls the authorization
 * helper's full-administration check, then stores a success audit record in the current request,
 * then changes MaintenanceMode, and finally returns the status read afresh. So the audit record is
 * built before the change it describes is applied.
 */
package com.valdador.pwfl.web.controller.api.administration.maintenance;

import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.maintenance.MaintenanceMode;
import com.valdador.pwfl.util.JacksonFormats;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import io.swagger.annotations.Api;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Api(hidden = true)
@RestController
@Slf4j
@AllArgsConstructor
@RequestMapping("/maintenance")
public class MaintenanceController {

    private final MaintenanceMode maintenanceMode;
    private final AuthorizationHelper authorizationHelper;

    @GetMapping("/status")
    public MaintenanceStatusDto status() {
        // The scheduled time is sent as null when MaintenanceMode has no schedule.
        return new MaintenanceStatusDto(maintenanceMode.enabled(), maintenanceMode.scheduled().orElse(null));
    }

    @PostMapping("/enable")
    public MaintenanceStatusDto enable(@RequestBody EnableRequest request) {
        // The check is given an empty callback, so only the check itself runs here.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // A missing time means switch on now; a request such as {"message":"upgrade","time":"…"}
        // instead schedules it and adds the time to the audit params.
        if (request.time == null) {
            audit(AuditTypes.AUDIT_MAINTENANCE_ENABLE);
            maintenanceMode.enable(request.message);
        } else {
            audit(AuditTypes.AUDIT_MAINTENANCE_SCHEDULE, Map.of("time", request.time));
            maintenanceMode.schedule(request.time, request.message);
        }
        // Reads the state again after the change, so the caller sees the result of enable or
        // schedule.
        return status();
    }

    @PostMapping("/disable")
    public MaintenanceStatusDto disable() {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        audit(AuditTypes.AUDIT_MAINTENANCE_DISABLE);
        maintenanceMode.disable();

        return status();
    }

    @PostMapping("/cancel")
    public MaintenanceStatusDto cancel() {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        audit(AuditTypes.AUDIT_MAINTENANCE_CANCEL_SCHEDULE);
        maintenanceMode.cancel();

        return status();
    }

    private void audit(AuditTypes type) {
        audit(type, Map.of());
    }

    private void audit(AuditTypes type, Map<String, Object> params) {
        final var auditBuilder = AuditBuilder.getInstance()
                .type(type)
                .params(params);
        // requireNonNull throws when no request is bound to the thread; the audit record is kept
        // under the request-scoped "audit" attribute.
        Objects.requireNonNull(RequestContextHolder.getRequestAttributes()).setAttribute("audit", auditBuilder.buildSuccess(), RequestAttributes.SCOPE_REQUEST);
    }

    /**
     * Both fields may be null; a null message is passed straight on to MaintenanceMode.
     */
    public record EnableRequest(@Nullable String message, @Nullable @JacksonFormats.InstantAsIso Instant time) {
    }
}
