/*
 * Imports users from an LDAP directory into a domain through POST users/ldap/import. The handler
 * checks that a domain id was given and that the domain exists, prepares an audit builder named
 * after that domain, then asserts full administration rights. It then resolves the group names and
 * calls LDAPManager.addUsersFromLdap with the request's options. Once the import is attempted, the
 * handler stores a success or failure audit in the request attribute "audit" and returns a
 * RestResult with a localized message.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static com.talrarex.ldap.LDAPManager.addUsersFromLdap;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_IMPORT_USER_FROM_LDAP;
import static java.util.Optional.ofNullable;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RestController
@RequestMapping(value = "users/ldap")
@Api(value = "LDAP User Administration", tags = "users")
public class LdapUserController {

  /**
   * Resolves the domain id from the request body to a Domain, whose name drives both the import
   * and the audit entry.
   */
  private final DomainService domainService;
  private final AuthorizationHelper authorizationHelper;
  /**
   * Supplies the localized texts used in validation errors and in the RestResult messages.
   */
  private final MessageHelperBean messageHelper;

  @ApiOperation(value = "(Admin) Importing users from ldap", notes = "Imports users from ldap")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "OK"),
      @ApiResponse(code = 403, message = "Forbidden")})
  @ResponseBody
  @PostMapping("import")
  public RestResult importUsersFromLdap(
      HttpServletRequest request,
      @ApiParam(value =
          "The executed query imports users from ldap. The query is a JSON object with the following fields \n "
              + "         - **domainId** - id of the domain\n "
              + "         - **dnPath** - base dn\n "
              + "         - **importFilter** - import filter\n "
              + "         - **defaultGroupNames** - group names which users will be added to, that cannot be assigned to another group, taking into account the configuration in the fields below\n "
              + "         - **addToDefaultGroup** - users will be added to the specified default group\n "
              + "         - **addToLdapGroup** - users will be added to the groups, that are assigned in the ldap\n "
              + "         - **createNotExistingGroups** - (if addToLdapGroup = true) Non-existent groups in the system, that users have assigned in LDAP, will be created. If the option is not selected, the user will be added to the default group if there is no group in the system.",
          required = true)
      @RequestBody ImportLdapUsersDto importLdapUsersDto) {

    // A null domain id fails here through Spring's Assert, which throws IllegalArgumentException
    // before any lookup or audit is prepared.
    Assert.notNull(importLdapUsersDto.getDomainId(), messageHelper.getMessage("Nie_podano_id_domeny"));
    // A lookup that returns null becomes a ServiceException whose message carries the requested
    // id.
    Domain domain = ofNullable(domainService.getDomain(importLdapUsersDto.getDomainId()))
        .orElseThrow(() -> new ServiceException(
            messageHelper.getMessage("Domena_o_podanym_id_nie_istnieje", importLdapUsersDto.getDomainId())));

    // The domain is resolved first because the audit parameters need its name, including the
    // failure audit handed to the rights check below.
    AuditBuilder builder = AuditBuilder.getInstance()
        .type(AUDIT_IMPORT_USER_FROM_LDAP)
        .params(ImmutableMap.of("domainName", domain.getDomainName()));

    // The callback stores a failure audit on the request; the rights check runs before any LDAP
    // work starts.
    authorizationHelper.assertFullAdministrationRights(
        () -> request.setAttribute("audit", builder.buildFailure()));

    // Without default group names, the single localized default group name is used; otherwise the
    // names are joined with semicolons, so ["Sales","HR"] becomes "Sales;HR".
    String groupNames = messageHelper.getMessage("Uzytkownicy_domenowi");
    if (importLdapUsersDto.getDefaultGroupNames() != null && !importLdapUsersDto.getDefaultGroupNames().isEmpty()) {
      groupNames = String.join(";", importLdapUsersDto.getDefaultGroupNames());
    }

    try {
      // The last three arguments are fixed values passed on every import from this endpoint.
      addUsersFromLdap(
          domain.getDomainName(),
          importLdapUsersDto.getDnPath(),
          importLdapUsersDto.getImportFilter(),
          groupNames,
          importLdapUsersDto.isAddToDefaultGroup(),
          importLdapUsersDto.isAddToLdapGroup(),
          importLdapUsersDto.isCreateNotExistingGroups(),
          false,
          "admin",
          "");
      request.setAttribute("audit", builder.buildSuccess());
      return new RestResult(true, messageHelper.getMessage("ldapImport.admin.success"));
    } catch (TooManyUsersException ex) {
      request.setAttribute("audit", builder.buildFailure());
      log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczbę użytkowników powyżej " + LicenseAccessor
          .getInstance().getMaxUsers());
      return new RestResult(false, messageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej") + " "
          + LicenseAccessor.getInstance().getMaxUsers());
    } catch (Exception ex) {
      request.setAttribute("audit", builder.buildFailure());
      log.error(ex.getMessage(), ex);
      return new RestResult(false, messageHelper.getMessage("ldapImport.admin.error"));
    }
  }
}
