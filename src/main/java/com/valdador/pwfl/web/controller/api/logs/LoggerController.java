/*
 * Exposes administrator-only REST endpoints that list Log4j logger configurations and change or
 * reset logger levels, with the work delegated to LoggerService. Each changing endpoint builds an
 * audit record first, capturing the logger's current level before anything is altered. It then
 * checks full administration rights, performs the change, and records success or failure on the
 * request. A denied rights check raises NotFullRightsException, which the local handler turns into
 * a 403 response carrying a localized message.
 */
package com.valdador.pwfl.web.controller.api.logs;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.logs.dto.LoggerDto;
import com.valdador.pwfl.administration.logs.service.LoggerService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/loggers")
@Api(hidden = true)
public class LoggerController {

    private final LoggerService loggerService;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;

    @Autowired
    public LoggerController(LoggerService loggerService, AuthorizationHelper authorizationHelper, MessageHelperBean messageHelper) {
        this.loggerService = loggerService;
        this.authorizationHelper = authorizationHelper;
        this.messageHelper = messageHelper;
    }

    @RequestMapping(value = "configs", method = RequestMethod.GET)
    public List<LoggerDto> getLoggersConfigs() {
        // Passes an empty callback, so a denied read records no audit, unlike the changing
        // endpoints below, which pass one that builds a failure audit.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return loggerService.getCurrentLoggersConfigurations();
    }

    @RequestMapping(value = "configs/{loggerName}", method = RequestMethod.PATCH)
    public RestResult setLevel(HttpServletRequest request, @PathVariable("loggerName") String loggerName, @RequestParam("level") String level) {
        // The params are evaluated here, before the rights check and before the change, so
        // LOGGER_PREVIOUS_LEVEL holds the level in force before this request.
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_LOGGER_LEVEL_CHANGED)
                .params(setLevelAuditParams(loggerName, level));
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        try {
            loggerService.setLoggerLevel(loggerName, level);
            // Stores the built audit under the request attribute "audit". The other endpoints
            // instead hand the request to the builder.
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            // Rethrown after auditing, so the caller still sees the original error.
            throw e;
        }
    }

    @RequestMapping(value = "configs/{loggerName}", method = RequestMethod.DELETE)
    public RestResult resetLevel(HttpServletRequest request, @PathVariable("loggerName") String loggerName) {
        // Captured before the reset so the previous level is recorded. The same map is later
        // extended with the new level.
        Map<String, Object> auditParams = beforeResetLevelAuditParams(loggerName);
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_LOGGER_LEVEL_RESET)
                .params(auditParams);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        try {
            loggerService.resetLoggerLevel(loggerName);
            // The new level is read only after the reset, because the level the logger falls back
            // to is known only then.
            auditBuilder.params(afterResetLevelAuditParams(auditParams, loggerName));
            auditBuilder.buildSuccess(request);
            return new RestResult(true);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
    }

    @RequestMapping(value = "configs", method = RequestMethod.DELETE)
    public RestResult resetAll(HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_ALL_LOGGERS_LEVEL_RESET);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        try {
            loggerService.resetAllLoggersLevel();
            auditBuilder.buildSuccess(request);
            return new RestResult(true);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
    }

    /**
     * The new level is the raw request value, not a level read back from the configuration.
     * ImmutableMap keeps insertion order.
     */
    private Map<String, Object> setLevelAuditParams(String loggerName, String newLevel) {
        return ImmutableMap.<String, Object>builder()
                .put("LOGGER_NAME", loggerName)
                .put("LOGGER_PREVIOUS_LEVEL", getCurrentLoggerLevelForAudit(loggerName))
                .put("LOGGER_NEW_LEVEL", newLevel)
                .build();
    }

    private Map<String, Object> beforeResetLevelAuditParams(String loggerName) {
        // A mutable map is needed because afterResetLevelAuditParams adds LOGGER_NEW_LEVEL to it
        // in place.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("LOGGER_NAME", loggerName);
        params.put("LOGGER_PREVIOUS_LEVEL", getCurrentLoggerLevelForAudit(loggerName));
        return params;
    }

    private Map<String, Object> afterResetLevelAuditParams(Map<String, Object> params, String loggerName) {
        params.put("LOGGER_NEW_LEVEL", getCurrentLoggerLevelForAudit(loggerName));
        return params;
    }

    /**
     * Reports the effective level of a logger as Log4j 2 resolves it. getLoggerConfig returns the
     * nearest configured ancestor when the name has no config of its own. Example: "com.a.B" has
     * no config and "com.a" is set to DEBUG, so the result is "DEFAULT (DEBUG)". A logger
     * configured itself at WARN gives just "WARN".
     */
    private String getCurrentLoggerLevelForAudit(String loggerName) {
        // The cast requires the log4j-core implementation to be the active logging context.
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        final Configuration config = context.getConfiguration();
        // the root logger is registered under an empty name
        String lookupName = loggerName.equalsIgnoreCase("ROOT") ? "" : loggerName;
        LoggerConfig loggerConfig = config.getLoggerConfig(lookupName);
        String loggerLevel = loggerConfig.getLevel().toString();
        // The returned config's name differs from the lookup name only when the level is
        // inherited.
        if (loggerConfig.getName().equals(lookupName)) {
            return loggerLevel;
        } else {
            return String.format("DEFAULT (%s)", loggerLevel);
        }
    }

    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        // The same localized message is written to the log and returned to the client.
        DBUtils.log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }
}
