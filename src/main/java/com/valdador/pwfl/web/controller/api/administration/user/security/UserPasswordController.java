/*
 * Serves the password endpoints under "password": checking a candidate password against a user's
 * history, changing it with the current password, resetting it by a recovery code, requesting a
 * recovery email, and setting it from an encrypted self-assign token. Each handler looks the user
 * up through UserService and hands hashing, history checks and password changes to the injected
 * services. Recovery spans two requests that share the HTTP session: the request endpoint stores
 * "changePasswordUser" after sending the email, and the change-by-recovery endpoint removes it.
 * Every handler except the availability check stores a built audit record in the "audit" request
 * attribute before returning. Spring Assert failures anywhere in the class become 400 responses
 * through the local IllegalArgumentException handler.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;
import com.valdador.pwfl.administration.user.security.exception.PasswordAlreadyAssignedException;
import com.valdador.pwfl.administration.user.security.exception.SelfAssignPasswordLinkExpiredException;
import com.valdador.pwfl.administration.user.security.service.PasswordAssignToken;
import com.valdador.pwfl.administration.user.security.service.PasswordRecoveryService;
import com.valdador.pwfl.administration.user.security.service.SelfPasswordAssignService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.workflow.EmailSupportServiceImpl;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Slf4j
@Controller
@RequestMapping("password")
public class UserPasswordController {

    @Autowired
    private UserPasswordHistoryService passwordHistoryService;

    @Autowired
    private UserService userService;

    @Autowired
    private PasswordRecoveryService passwordRecoveryService;

    /**
     * Used only to test whether a user has an email address before recovery is attempted.
     */
    @Autowired
    private EmailSupportServiceImpl emailSupportService;

    @Autowired
    private SelfPasswordAssignService selfPasswordAssignService;


    /**
     * Answers whether a new password is still free, meaning its hash matches no entry in the
     * user's password history. The username must equal the "username" session attribute, so only
     * the session's user can be checked; a mismatch or an unknown user fails an Assert and becomes
     * a 400. Example: if the hash of "Secret1" is found once in the history, the list has one
     * element and the reply is {"newPasswordAvailable": false}.
     */
    @ResponseBody
    @RequestMapping(value = "available", method = RequestMethod.POST)
    public Map<String, Object> isPasswordAvailable(
            final HttpSession session,
            @RequestParam("username") final String username,
            @RequestParam("password") final String password) {
        Assert.isTrue(username.equals(session.getAttribute("username")), "[Assertion failed] - this expression must be true");
        final User user = this.userService.getUser(username, new String[] {"groups"});
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        final List<UserPasswordHistory> historyPasswords = this.passwordHistoryService.findPasswords(user, this.userService.hashPassword(password));
        return ImmutableMap.of("newPasswordAvailable", Boolean.valueOf(historyPasswords.isEmpty()));
    }

    /**
     * Changes a password only when the stored value equals hashPassword's output for the given
     * currentPassword. A wrong current password gives 406 with {"incorrectCurrentPassword": true}
     * and a failed audit. An unknown username fails the Assert before any audit is set and becomes
     * a 400.
     */
    @ResponseBody
    @RequestMapping(value = "change", method = RequestMethod.POST)
    public ResponseEntity<Map<String, Object>> changePassword(
            final HttpServletRequest request,
            @RequestParam("username") final String username,
            @RequestParam("currentPassword") final String currentPassword,
            @RequestParam("password") final String newPassword) {
        AuditBuilder changePasswordAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CHANGE_PASSWORD).params(ImmutableMap.of("username", username));
        final User user = this.userService.getUser(username, new String[0]);
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        final String databaseEncryptedCurrentPassword = user.getPassword();
        final String encryptedCurrentPassword = this.userService.hashPassword(currentPassword);
        if (databaseEncryptedCurrentPassword.equals(encryptedCurrentPassword)) {
            this.userService.changeUserPassword(username, newPassword);
            request.setAttribute("audit", changePasswordAudit.success(true).build());
            return (ResponseEntity<Map<String, Object>>) new ResponseEntity(HttpStatus.OK);
        }
        request.setAttribute("audit", changePasswordAudit.success(false).build());
        return (ResponseEntity<Map<String, Object>>) new ResponseEntity((Object) ImmutableMap.of((Object) "incorrectCurrentPassword", (Object) true), HttpStatus.NOT_ACCEPTABLE);
    }

    /**
     * Completes recovery: the code in the uuid parameter is resolved to a username, the password
     * is changed, and the code is invalidated. With recovery disabled or an empty code, the
     * Asserts give a 400. An unknown code gives 406 with {"incorrectUuid": true} and an audit that
     * carries no username.
     */
    @ResponseBody
    @RequestMapping(value = "change/recovery", method = RequestMethod.POST)
    public ResponseEntity<Map<String, Object>> changePasswordByRecovery(
            final HttpServletRequest request,
            final HttpSession session,
            @RequestParam("uuid") final String uuidText,
            @RequestParam("password") final String newPassword) {
        AuditBuilder changePasswordAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_USER_CHANGE_PASSWORD_RECOVERY);
        Assert.isTrue(SystemProperties.getBoolean(DefinedSystemParameter.PASSWORD_RECOVERY_ENABLED), "[Assertion failed] - this expression must be true");
        Assert.isTrue(StringUtils.isNotEmpty(uuidText), "[Assertion failed] - this expression must be true");

        Optional<String> optionalUsername = this.passwordRecoveryService.findUserByCode(uuidText);
        if (optionalUsername.isPresent()) {
            String username = optionalUsername.get();
            changePasswordAudit.params(ImmutableMap.of("username", username));
            User user = this.userService.getUser(username, new String[0]);
            Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
            // The password is changed before the session entry and code are cleared, so an
            // exception from changeUserPassword leaves both in place.
            this.userService.changeUserPassword(username, newPassword);
            // Clears the marker that requestPasswordRecovery set; removing an attribute this
            // session never held does nothing.
            session.removeAttribute("changePasswordUser");
            this.passwordRecoveryService.invalidateCode(uuidText);
            request.setAttribute("audit", changePasswordAudit.success(true).build());
            return (ResponseEntity<Map<String, Object>>) new ResponseEntity(HttpStatus.OK);
        }
        request.setAttribute("audit", changePasswordAudit.success(false).build());
        return (ResponseEntity<Map<String, Object>>) new ResponseEntity((Object) ImmutableMap.of((Object) "incorrectUuid", (Object) true), HttpStatus.NOT_ACCEPTABLE);
    }

    @ResponseBody
    @RequestMapping(value = "recovery/request", method = RequestMethod.POST)
    public ResponseEntity<?> requestPasswordRecovery(
            final HttpServletRequest request,
            final HttpSession session,
            @RequestParam("username") final String username,
            @RequestParam("email") final String email) {
        // The audit starts as failed and is marked successful only after the email has been sent.
        AuditBuilder requestPasswordRecoveryAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_USER_REQUEST_PASSWORD_RECOVERY)
                .params(ImmutableMap.of("username", username, "useremail", email)).success(false);
        if (!SystemProperties.getBoolean(DefinedSystemParameter.PASSWORD_RECOVERY_ENABLED)) {
            log.warn("Password recovery is not available");
            request.setAttribute("audit", requestPasswordRecoveryAudit.build());
            return (ResponseEntity<?>) new ResponseEntity((Object) ImmutableMap.of((Object) "passwordRecoveryUnavailable", (Object) true), HttpStatus.NOT_ACCEPTABLE);
        }
        User user = this.userService.getUser(username, new String[0]);
        if (user == null) {
            log.warn("User {} not found", username);
            request.setAttribute("audit", requestPasswordRecoveryAudit.build());
            return (ResponseEntity<?>) new ResponseEntity(HttpStatus.OK);
        }
        if (!this.emailSupportService.hasEmailAddress(user)) {
            log.warn("Password recovery for user {} is not available cause of empty email address", username);
            request.setAttribute("audit", requestPasswordRecoveryAudit.build());
            return (ResponseEntity<?>) new ResponseEntity(HttpStatus.OK);
        }
        if (!email.equalsIgnoreCase(user.getEmail())) {
            log.warn("Email {} doesn't match for user {}", (Object) email, (Object) username);
            request.setAttribute("audit", requestPasswordRecoveryAudit.build());
            return (ResponseEntity<?>) new ResponseEntity(HttpStatus.OK);
        }
        try {
            this.passwordRecoveryService.sendPasswordRecoveryEmail(user);
            // Stored only after sendPasswordRecoveryEmail returns, so a failed send leaves the
            // session untouched.
            session.setAttribute("changePasswordUser", (Object) username);
            request.setAttribute("audit", requestPasswordRecoveryAudit.success(true).build());
            return (ResponseEntity<?>) new ResponseEntity(HttpStatus.OK);
        }
        catch (Exception ex) {
            log.error(ex.getMessage(), (Throwable) ex);
            request.setAttribute("audit", requestPasswordRecoveryAudit.build());
            return (ResponseEntity<?>) new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Sets a password from an encrypted token: the token is decrypted to find the user id, the
     * user's name is added to the audit, and the service assigns the password. An expired link or
     * an already assigned password each give 403 with a one-flag body. These catches sit before
     * the generic one so they are matched first. Any other exception, including one from
     * decryption or the user lookup, is audited as failed and rethrown wrapped in a
     * RuntimeException.
     */
    @ResponseBody
    @RequestMapping(value = { "self/assign" }, method = { RequestMethod.POST })
    public ResponseEntity<?> selfAssignPassword(final HttpServletRequest request, @RequestParam final String token, @RequestParam final String password) {
        AuditBuilder selfAssignPasswordAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SELF_PASSWORD_ASSIGN).success(false);
        try {
            PasswordAssignToken passwordAssignToken = this.selfPasswordAssignService.decryptSelfAssignPasswordToken(token);
            User user = this.userService.getUser(Long.valueOf(passwordAssignToken.getUserId()), new String[0]);
            selfAssignPasswordAudit.params(ImmutableMap.of("username", user.getUserName()));
            this.selfPasswordAssignService.assignPasswordForUser(passwordAssignToken, password);
            request.setAttribute("audit", selfAssignPasswordAudit.buildSuccess());
            return (ResponseEntity<?>) new ResponseEntity(HttpStatus.OK);
        }
        catch (SelfAssignPasswordLinkExpiredException e) {
            request.setAttribute("audit", selfAssignPasswordAudit.buildFailure());
            return (ResponseEntity<?>) new ResponseEntity((Object) ImmutableMap.of("linkExpired", true), HttpStatus.FORBIDDEN);
        }
        catch (PasswordAlreadyAssignedException e) {
            request.setAttribute("audit", selfAssignPasswordAudit.buildFailure());
            return (ResponseEntity<?>) new ResponseEntity((Object) ImmutableMap.of("passwordAssigned", true), HttpStatus.FORBIDDEN);
        }
        catch (Exception e) {
            request.setAttribute("audit", selfAssignPasswordAudit.buildFailure());
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns any IllegalArgumentException from a handler in this class, which is what Spring's
     * Assert throws, into a 400 whose RestResult carries false and the message. The failure is
     * logged at info level.
     */
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseBody
    public RestResult handleIllegalArgumentException(final IllegalArgumentException e) {
        UserPasswordController.log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }
}
