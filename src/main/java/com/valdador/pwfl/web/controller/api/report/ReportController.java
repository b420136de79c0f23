/*
 * Serves report export over HTTP by first checking that the current user may see the report, then
 * resolving the requested format and streaming the exported file into the servlet response as a
 * download. Known failures are turned into status codes: a report that is not found gives 404 with
 * the exception message, and an unknown format gives 400 with a localized message listing the
 * supported formats. The export service and message helper are injected through the constructor.
 */
package com.valdador.pwfl.web.controller.api.report;

import com.talrarex.util.reports.ReportPermissions;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.extension.ExportExtensionValueNotFound;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.report.exception.ReportNotFoundException;
import com.valdador.pwfl.report.export.ReportExportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * Controller for handling reports
 *
 */
@RestController
@RequestMapping("report")
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
@Api(tags = "report")
@Slf4j
public class ReportController {

    private final ReportExportService reportExportService;

    private final MessageHelperBean messageHelper;

    @GetMapping("{reportId}/export/{extension}")
    @ApiOperation(value = "Export report", notes = "Exports the specified report in the requested file format")
    public ResponseEntity<?> exportReport(
        HttpServletResponse response,
        @ApiParam(value = "ID of the report to export", required = true) @PathVariable Long reportId,
        @ApiParam(value = "File extension to export the report as (pdf, xlsx, csv)", required = true) @PathVariable String extension
    ) throws IOException {
        String userName = UserContext.current().getUser().getUserName();
        // The permission check takes the report id as a string, for example 42 becomes "42".
        if (!ReportPermissions.reportPermissions(userName, String.valueOf(reportId))) {
            // Returning here leaves the response untouched, so nothing is written for a refused
            // user.
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        } else {
        	try {
	            // An unknown extension throws here, before any header is set.
	            ExportExtension exportExtension = ExportExtension.getExportExtension(extension);
                // The name uses the extension of the resolved enum value rather than the raw path
                // text.
                final String fileName = "raport." + exportExtension.getExtension();
                // Headers must be set before the export writes to the output stream, since they
                // cannot change once the body is sent.
                response.setContentType("application/octet-stream");
	            response.setHeader("Content-Disposition",  String.format("attachment; filename=\"%s\"", fileName));
	            reportExportService.exportReport(reportId, exportExtension, response.getOutputStream());
	            // The file itself has gone straight into the response stream, so this entity
	            // carries only the status.
	            return new ResponseEntity<>(HttpStatus.OK);
        	} catch (ReportNotFoundException e) { 
        		log.info(e.getMessage(), e);
        		return new ResponseEntity<>(e.getMessage(), HttpStatus.NOT_FOUND);
         	} catch (ExportExtensionValueNotFound e) {
         		log.info(e.getMessage(), e);
         		// Builds the list from enum constant names in lower case joined by ", "; constants
         		// named PDF and CSV, for instance, give "pdf, csv".
         		final String supportedExtensions = Arrays.stream(ExportExtension.values())
         			.map(ExportExtension::name)
         			.map(String::toLowerCase)
         			.collect(Collectors.joining(", "));         		
                // The joined list is passed as the single argument of the localized message.
                return new ResponseEntity<>(messageHelper.getMessage("Podany_typ_pliku_nie_jest_wspierany", new Object[]{supportedExtensions}), HttpStatus.BAD_REQUEST);
         	}
        }
    }
}
