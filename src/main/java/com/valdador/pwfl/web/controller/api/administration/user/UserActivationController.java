/*
 * Handles an administrator's request to activate a user account and attach it to a named group.
 * Both parameters are checked first. An audit record is then prepared and the caller's full
 * administration rights are asserted. Activation and group membership are done in that order, with
 * a success or failure audit entry written for the request. Service failures and illegal arguments
 * raised by this controller are turned into a 400 response carrying the message.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.castor.core.util.Assert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("activation")
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Api(value = "User Activation", tags = "users")
public class UserActivationController {

    /**
     * Constructor-injected through Lombok's generated constructor, which is marked for autowiring.
     */
    private final AuthorizationHelper authorizationHelper;
    private final UserService userService;
    private final MessageHelperBean messageHelper;

    @ApiOperation(value = "(Admin) Activating user",
            notes = "Activates user")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    @ResponseStatus(HttpStatus.OK)
    @PostMapping
    public void activate(final HttpServletRequest request,
                         @ApiParam(value = "Username of the user to be activated", required = true)
                         @RequestParam String username,
                         @ApiParam(value = "Name of the group", required = true)
                         @RequestParam String groupNameToAttach) {
        // Both checks run before the audit builder exists, so a blank parameter fails without any
        // audit entry. The error text is a localized message looked up by key.
        Assert.notEmpty(username, messageHelper.getMessage("Nie_podano_loginu_uzytkownika"));
        Assert.notEmpty(groupNameToAttach, messageHelper.getMessage("Nie_podano_nazwy_grupy"));

        // The same builder serves every outcome of this request. Its parameters record the target
        // username and the group name.
        AuditBuilder builder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ACTIVATE_USER)
                .params(ImmutableMap.of("userId", username, "groupToAttach", groupNameToAttach));
        // Runs before the try block, so nothing it throws is wrapped or caught below, and no
        // service call has been made yet. The supplied callback writes a failure audit entry for
        // this request.
        authorizationHelper.assertFullAdministrationRights(() -> builder.buildFailure(request));
        try {
            // Activation comes before group membership. If adding to the group fails, the
            // activation is not undone here.
            userService.activateUser(username);
            userService.addUserToGroup(username, groupNameToAttach);
            builder.buildSuccess(request);
        } catch (Exception ex) {
            // Any failure from either service call is audited as a failure. It is then rethrown as
            // a ServiceException that keeps the original message and cause.
            builder.buildFailure(request);
            throw new ServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * Catches these exceptions from this controller's handlers. It answers 400 with an
     * unsuccessful RestResult whose text is the exception message.
     */
    @ExceptionHandler(value = {ServiceException.class, IllegalArgumentException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleException(Exception e) {
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

}
