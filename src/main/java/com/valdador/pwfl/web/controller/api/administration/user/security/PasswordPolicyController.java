/*
 * Exposes creation, update, deletion and listing of custom password policy profiles, their
 * priority order, and a lookup of the profile that applies to a given user. All endpoints except
 * the per-user lookup call the authorization helper first, and the write endpoints store an
 * AuditBuilder entry in the request attribute "audit", marked as success or failure. Incoming
 * PasswordPolicyProfile DTOs are converted to and from UserPasswordPolicyProfile entities, and a
 * key equal to a built-in DefaultPasswordPolicyProfile name is rejected. An
 * IllegalArgumentException that escapes an endpoint becomes a 400 with its message, while create
 * and update catch their own and answer with 406.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.customform.ControllerResult;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("password/policy")
@Api(hidden = true)
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class PasswordPolicyController {

    private final PasswordPolicyService passwordPolicyService;
    private final PasswordPolicyResolverService resolverService;
    private final UserService userService;
    private final MessageHelperBean messageHelper;
    private final AuthorizationHelper authorizationHelper;

    @GetMapping("profile")
    public ResponseEntity<PasswordPolicyProfile> getProfileForUser(@RequestParam("username") String username) {
        User user = userService.getUser(username, "groups");
        Assert.notNull(user, messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", new Object[]{username}));
        Optional<PasswordPolicyProfile> profile = resolverService.getForUser(user);
        return profile.map(passwordPolicyProfile -> new ResponseEntity<>(passwordPolicyProfile, HttpStatus.OK)).orElseGet(() -> new ResponseEntity<>(HttpStatus.OK));
    }

    @GetMapping("profiles")
    public List<PasswordPolicyProfile> getAllProfiles() {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        return passwordPolicyService.getAllPolicies();
    }

    @PostMapping("profile/create")
    public ResponseEntity<ControllerResult> createProfile(HttpServletRequest request, @RequestBody PasswordPolicyProfile passwordProfileDto) {
        final AuditBuilder profileCreatedAudit = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILE_CREATED)
                .params(passwordProfileDto.getAuditParams());
        authorizationHelper.assertFullAdministrationRights(() -> profileCreatedAudit.buildFailure(request));
        try {
            validateProfileKey(passwordProfileDto.getProfileKey());
            UserPasswordPolicyProfile profile = passwordProfileDto.toNewEntity();
            passwordPolicyService.create(profile);
            request.setAttribute("audit", profileCreatedAudit.success(true).build());
            return new ResponseEntity<>(new ControllerResult(true), HttpStatus.CREATED);
        } catch (IllegalArgumentException ex) {
            log.error(ex.getMessage(), ex);
            request.setAttribute("audit", profileCreatedAudit.success(false).build());
            return new ResponseEntity<>(new ControllerResult(false, ex.getMessage()), HttpStatus.NOT_ACCEPTABLE);
        }
    }

    @PostMapping("profile/update")
    public ResponseEntity<ControllerResult> updateProfile(HttpServletRequest request,
                                                          @RequestBody PasswordPolicyProfile passwordProfileDto) {
        final AuditBuilder profileChangedAudit = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILE_CHANGED);
        authorizationHelper.assertFullAdministrationRights(() -> profileChangedAudit.buildFailure(request));
        try {
            validateProfileKey(passwordProfileDto.getProfileKey());
            UserPasswordPolicyProfile profile = passwordPolicyService.get(passwordProfileDto.getId());
            Assert.notNull(profile, "Profile " + passwordProfileDto.getId() + " does not exist");
            // This must run before fillEntity, which copies the DTO onto the same entity, so it
            // still sees the stored values.
            profileChangedAudit.params(passwordProfileDto.getChangedAuditParams(profile));
            passwordProfileDto.fillEntity(profile);
            passwordPolicyService.update(profile);
            request.setAttribute("audit", profileChangedAudit.success(true).build());
            return new ResponseEntity<>(new ControllerResult(true), HttpStatus.OK);
        } catch (IllegalArgumentException ex) {
            log.error(ex.getMessage(), ex);
            request.setAttribute("audit", profileChangedAudit.success(false).build());
            return new ResponseEntity<>(new ControllerResult(false, ex.getMessage()), HttpStatus.NOT_ACCEPTABLE);
        }
    }

    @DeleteMapping("profile/{profileId}")
    @ResponseStatus(value = HttpStatus.OK)
    public void deleteProfile(HttpServletRequest request, @PathVariable("profileId") Long profileId) {
        final AuditBuilder profileChangedAudit = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILE_REMOVED)
                .params(Map.of("passwordProfileId", profileId));
        authorizationHelper.assertFullAdministrationRights(() -> profileChangedAudit.buildFailure(request));
        try {
            // The DTO is built from the entity before the remove call, and on success its audit
            // params replace the id-only ones.
            var toRemove = PasswordPolicyProfile.create(passwordPolicyService.get(profileId));
            passwordPolicyService.remove(toRemove.getId());
            request.setAttribute("audit", profileChangedAudit.params(toRemove.getAuditParams()).success(true).build());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            request.setAttribute("audit", profileChangedAudit.success(false).build());
            throw ex;
        }
    }

    @PostMapping("profiles/priorities/update")
    @ResponseStatus(value = HttpStatus.OK)
    public void updateProfilesPriority(HttpServletRequest request, @RequestBody List<Long> profileIds) {
        final AuditBuilder prioritiesUpdatedAudit = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILE_PRIORITY_CHANGED);
        authorizationHelper.assertFullAdministrationRights(() -> prioritiesUpdatedAudit.buildFailure(request));
        try {
            TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
            // Loading, renumbering and saving share one transaction, so a failure on any id leaves
            // every priority as it was.
            List<UserPasswordPolicyProfile> updated = template.execute(transactionStatus -> {
                List<UserPasswordPolicyProfile> profilesList = profileIds
                        .stream()
                        .map(passwordPolicyService::get)
                        .toList();
                List<UserPasswordPolicyProfile> toUpdate = new LinkedList<>();
                // the position in the submitted list becomes the new priority
                for (int i = 0; i < profilesList.size(); i++) {
                    var profile = profilesList.get(i);
                    // A profile already at its index is skipped, which keeps it out of both the
                    // updates and the audit text.
                    if (profile.getPriority().intValue() != i) {
                        profile.setPriority((long) i);
                        toUpdate.add(profile);
                    }
                }
                toUpdate.forEach(passwordPolicyService::update);
                return toUpdate;
            });
            // The audit lists only the changed profiles, as key->priority pairs joined by an HTML
            // line break.
            String prioritiesParam = updated.stream().map(profile -> profile.getProfileKey() + "->" + profile.getPriority()).collect(Collectors.joining("</br>"));
            request.setAttribute("audit", prioritiesUpdatedAudit.params(Map.of("changedPriorities", prioritiesParam)).success(true).build());
        } catch (Exception ex) {
            request.setAttribute("audit", prioritiesUpdatedAudit.success(false).build());
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Rejects a key that exactly matches, case-sensitively, the name of any
     * DefaultPasswordPolicyProfile constant, so a custom profile cannot take a built-in key. A
     * null or empty key passes unchecked.
     */
    private void validateProfileKey(String keyName) {
        if (StringUtils.isEmpty(keyName)) {
            return;
        }
        for (DefaultPasswordPolicyProfile defaultProfile : DefaultPasswordPolicyProfile.values()) {
            String profileName = defaultProfile.name();
            if (keyName.equals(profileName)) {
                throw new IllegalArgumentException(messageHelper.getMessage("Zabroniony_klucz_profilu_ochrony_hasel", new Object[]{keyName}));
            }
        }
    }

    /**
     * Turns an IllegalArgumentException escaping any endpoint here into 400 with its message;
     * create and update catch theirs first and answer with 406 instead.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public @ResponseBody
    RestResult handleIllegalArgumentException(IllegalArgumentException e) {
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    /**
     * Turns NotFullRightsException into 403 with a localized message, which is also logged at info
     * level.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public @ResponseBody
    RestResult handleNotFullRightsException(NotFullRightsException e) {
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }
}
