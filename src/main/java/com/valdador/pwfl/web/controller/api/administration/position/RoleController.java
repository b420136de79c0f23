/*
 * REST endpoints under "roles" list roles, list and export the roles of one position, and attach
 * or detach a role on a position. Every endpoint first calls assertFullAdministrationRights, and
 * the handler at the end of the class turns a NotFullRightsException into a 403. The list
 * endpoints map domain roles to RoleDto and wrap them in CountedResult. The two write endpoints
 * record a success or failure audit entry through an AuditBuilder created before the rights check.
 * A missing role becomes a 400 through the RoleNotFoundException handler.
 */
package com.valdador.pwfl.web.controller.api.administration.position;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.administration.RoleDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.management.relation.RoleNotFoundException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Slf4j
@Controller
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("roles")
public class RoleController {

    private final RoleFinder roleFinder;
    private final ExportService exportService;
    private final RoleService roleService;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;

    @ResponseBody
    @RequestMapping("all")
    public List<RoleDto> getAll() {
        // An empty callback is passed because this read records nothing on refusal, unlike the
        // write endpoints, which pass auditBuilder.buildFailure.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // Uses RoleDto.fromDomain, whereas the other list endpoints use translatedFromDomain.
        return roleFinder.getAll().stream()
                .map(RoleDto::fromDomain)
                .collect(Collectors.toList());
    }

    @ResponseBody
    @RequestMapping("query")
    public CountedResult<RoleDto> getRoles(@RequestParam(required = false) String name,
                                           @RequestParam(required = false) String packageId,
                                           @RequestParam(required = false) String processDefId,
                                           @RequestParam(required = false) Integer start,
                                           @RequestParam(required = false) Integer limit,
                                           @RequestParam(required = false, defaultValue = "roleName") String sortBy,
                                           @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // All three filters are optional. Matching roles are mapped and then sorted in memory by
        // the sortBy property (roleName by default) and the direction before any page is taken, so
        // every page follows that one order.
        List<RoleDto> roleDtos = roleFinder.findRoles(name, packageId, processDefId).stream()
                .map(RoleDto::translatedFromDomain)
                .sorted(DtoComparator.of(RoleDto.class, sortBy, sortDirection))
                .collect(Collectors.toList());
        // start and limit may both be null, and Paginator.viewPageByOffset decides the paging for
        // that case.
        return Paginator.forAll(roleDtos).viewPageByOffset(start, limit);
    }

    @ResponseBody
    @RequestMapping("position/{id}")
    public CountedResult<RoleDto> getRolesForPosition(@PathVariable Long id,
                                                      @RequestParam(required = false, defaultValue = "roleName") String sortBy,
                                                      @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // Sorting is handed to the service through sortBy and sortDirection. No paging is applied,
        // so the count in the result always equals the number of roles returned.
        List<RoleDto> roles = roleService.getRolesForPosition(id, sortBy, sortDirection).stream()
                .map(RoleDto::translatedFromDomain)
                .collect(Collectors.toList());
        return new CountedResult<>(roles.size(), roles);
    }

    @RequestMapping(value="export/{extension}", method= RequestMethod.GET)
    public void export(HttpServletResponse response, @RequestParam Long id,
                       @PathVariable String extension,
                       @RequestParam(required = false, defaultValue = "roleName") String sortBy,
                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        List<RoleDto> roles = roleService.getRolesForPosition(id, sortBy, sortDirection).stream()
                .map(RoleDto::translatedFromDomain)
                .collect(Collectors.toList());

        // Each header is translated before it reaches buildExportColumn, and each column reads one
        // property from every role. The id is converted to text with String.valueOf.
        List<ExportColumn> columns = Arrays.asList(
                buildExportColumn(messageHelper.getMessage("Role"), roles, RoleDto::getRoleName),
                buildExportColumn(messageHelper.getMessage("Pakiet"), roles, RoleDto::getPackageId),
                buildExportColumn(messageHelper.getMessage("Proces"), roles, RoleDto::getProcessDefId),
                buildExportColumn(messageHelper.getMessage("Id"), roles, roleDto -> String.valueOf(roleDto.getId()))
        );

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Role"))
                .columns(columns)
                .build();
        // The path segment is upper-cased and matched to an ExportExtension constant, so "abc" is
        // looked up as ABC. A name with no matching constant makes valueOf throw
        // IllegalArgumentException before any header is written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        // The file is streamed straight into the servlet response, so the headers above must be
        // set before this call writes to the output stream.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Combines a header, the row list and a per-row value function into one export column. The
     * name must already be translated.
     */
    private ExportColumn buildExportColumn(String name, List<RoleDto> data, Function<RoleDto, String> supplier) {
        return ExportColumnBuilder.create()
                .name(name)
                .data(data)
                .by(supplier)
                .build();
    }

    @RequestMapping(value = "position/{positionId}/role/{roleId}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult detachRole(HttpServletRequest request, @PathVariable Long positionId,
                                 @PathVariable Long roleId) throws RoleNotFoundException {
        // The builder is created before the rights check so that the failure callback can write an
        // audit entry carrying the position and role ids.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_ROLE_FROM_POSITION)
                .params(ImmutableMap.of("positionId", positionId, "roleId", roleId));
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // A role id that finds no role is audited as a failure and rejected before the service is
        // called, which ends in a 400 through handleRoleNotFoundException.
        if (roleService.getRole(roleId) == null) {
            auditBuilder.buildFailure(request);
            throw new RoleNotFoundException("Nie_znaleziono_roli_o_podanym_id");
        }

        // An exception from the service is audited as a failure and rethrown unchanged. Java's
        // precise rethrow permits this without declaring Exception, because the try body throws no
        // checked exception.
        try {
            roleService.detachRole(positionId, roleId);
            auditBuilder.buildSuccess(request);
            return new RestResult(true);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
    }

    @RequestMapping(value = "position/{positionId}/role/{roleId}", method = RequestMethod.PUT)
    @ResponseBody
    public RestResult attachRole(HttpServletRequest request, @PathVariable Long positionId,
                                 @PathVariable Long roleId) throws RoleNotFoundException {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_ROLE_TO_POSITION)
                .params(ImmutableMap.of("positionId", positionId, "roleId", roleId));
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // Follows the same flow as detachRole: a missing role is audited and rejected, then
        // addRole runs with its success or failure audited. Only the audit type differs.
        if (roleService.getRole(roleId) == null) {
            auditBuilder.buildFailure(request);
            throw new RoleNotFoundException("Nie_znaleziono_roli_o_podanym_id");
        }
        try {
            roleService.addRole(positionId, roleId);
            auditBuilder.buildSuccess(request);
            return new RestResult(true);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
    }

    @ExceptionHandler(RoleNotFoundException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleRoleNotFoundException(RoleNotFoundException e){
        // The exception message is logged without a stack trace and returned as is, with no
        // message lookup.
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e){
        // The reply text does not come from the exception. The same message key is resolved for
        // both the log line and the body.
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

}
