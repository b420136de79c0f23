/*
 * Admin endpoints under /processActivities serve one process definition. They give a paged,
 * optionally sorted list of its activities, export that list as a downloadable file, and read and
 * write six display flags per activity. Every endpoint first calls assertFullAdministrationRights,
 * and the handler at the end turns a NotFullRightsException into a 403. The flags are stored as
 * text through ProcessDataService under fixed keys per processDefId and activityId. The getter
 * reads them back with a default for each flag and the setter writes all six together, so the key
 * strings in both methods must stay identical.
 */
package com.valdador.pwfl.web.controller.api.administration.processActivities;

import com.valdador.pwfl.administration.processActivities.ProcessActivitiesService;
import com.valdador.pwfl.administration.processActivities.ProcessActivityDto;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.administration.processActivities.ProcessActivitySettingsDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Slf4j
@Controller
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping(value = "/processActivities")
public class ProcessActivitiesController {

    private final ProcessDataService processDataService;
    private final ProcessActivitiesService processActivitiesService;
    private final ExportService exportService;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    private CountedResult<ProcessActivityDto> getProcessActivities(
            @RequestParam String processDefId,
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit,
            @RequestParam(required = false) String orderBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection
    ) {
        // An empty callback means nothing extra runs alongside the rights check in this read.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // The service's list is sorted in place only when orderBy is non-blank, comparing that
        // property without regard to case. With no orderBy, the service order is kept. Sorting
        // comes before paging, so each page is a slice of one order.
        List<ProcessActivityDto> processActivityDtos = processActivitiesService.getProcessActivities(processDefId);
        if (StringUtils.isNotBlank(orderBy)) {
            processActivityDtos.sort(DtoComparator.of(ProcessActivityDto.class, orderBy, orderDirection).withIgnoreCase(true));
        }
        // Paging is by offset. start and limit are optional, and Paginator decides how null values
        // are handled.
        return Paginator
                .forAll(processActivityDtos)
                .viewPageByOffset(start, limit);
    }

    @RequestMapping(method = RequestMethod.GET, value = "export/{extension}")
    @ResponseBody
    private void exportProcessActivities(
            HttpServletResponse response,
            @RequestParam String processDefId,
            @PathVariable String extension,
            @RequestParam(required = false) String orderBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection)
            throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // The export repeats the list's loading and sorting without paging, so the file holds
        // every activity of the process in the requested order.
        List<ProcessActivityDto> processActivityDtos = processActivitiesService.getProcessActivities(processDefId);
        if (StringUtils.isNotBlank(orderBy)) {
            processActivityDtos.sort(DtoComparator.of(ProcessActivityDto.class, orderBy, orderDirection).withIgnoreCase(true));
        }
        // Column headers are passed as message keys and translated inside buildExportColumn,
        // unlike the title, which is translated here.
        List<ExportColumn> columns = Arrays.asList(
                buildExportColumn("Nazwa_zadania", processActivityDtos, ProcessActivityDto::getActivityTranslatedName),
                buildExportColumn("Opis_zadania", processActivityDtos, ProcessActivityDto::getActivityDescription)
        );
        ExportModel exportModel = ExportModel.builder()
                .title(MessageHelper.getMessage("Zadania_w_procesie"))
                .columns(columns)
                .build();
        // An unknown extension name makes valueOf throw IllegalArgumentException before the
        // response headers are set.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(exportModel, extensionEnum, response.getOutputStream());
    }

    @RequestMapping(method = RequestMethod.GET, value = "settings")
    @ResponseBody
    private ProcessActivitySettingsDto getActivitySettings(
            @RequestParam String processDefId,
            @RequestParam String activityId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // Each flag is read as a raw string under its own key. A value that is unset or blank
        // falls back to the default chosen in the builder below.
        String taskTabSettingsVisability = processDataService.getProcessData(processDefId, activityId, "taskTabSettingsVisability");
        String showDocumentsPanel = processDataService.getProcessData(processDefId, activityId, "showDocumentsPanel");
        String showInfoPanel = processDataService.getProcessData(processDefId, activityId, "showInfoPanel");
        String showDescriptionPanel = processDataService.getProcessData(processDefId, activityId, "showDescriptionPanel");
        String showHistoryPanel = processDataService.getProcessData(processDefId, activityId, "showHistoryPanel");
        String showMapPanel = processDataService.getProcessData(processDefId, activityId, "showMapPanel");

        // Defaults: taskTabSettingsVisability is false when unset and each of the five panel flags
        // is true, so an activity with no stored data shows every panel.
        return ProcessActivitySettingsDto.builder()
                .taskTabSettingsVisability(toBooleanWithDefaultValue(taskTabSettingsVisability, false))
                .showDocumentsPanel(toBooleanWithDefaultValue(showDocumentsPanel, true))
                .showInfoPanel(toBooleanWithDefaultValue(showInfoPanel, true))
                .showDescriptionPanel(toBooleanWithDefaultValue(showDescriptionPanel, true))
                .showHistoryPanel(toBooleanWithDefaultValue(showHistoryPanel, true))
                .showMapPanel(toBooleanWithDefaultValue(showMapPanel, true))
                .build();
    }

    @RequestMapping(method = RequestMethod.POST, value = "settings")
    @ResponseBody
    private void updateActivitySettings(
            @RequestParam String processDefId,
            @RequestParam String activityId,
            @RequestBody ProcessActivitySettingsDto processActivitySettingsDto) {
        // The rights check gets an empty callback here as well, so nothing extra runs when an
        // update is refused.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // All six saves run in one doInHibernateTransaction callback, and the session argument is
        // not used. The cast gives the lambda HibernateRunnable as its target type. Every flag is
        // written on each call, whether or not it changed.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // String.valueOf of a boolean stores "true" or "false", and Boolean.parseBoolean in
            // the getter reads that back to the same value.
            processDataService
                    .saveProcessData(processDefId, activityId,
                            "taskTabSettingsVisability", String.valueOf(processActivitySettingsDto.isTaskTabSettingsVisability()));
            processDataService
                    .saveProcessData(processDefId, activityId,
                            "showDocumentsPanel", String.valueOf(processActivitySettingsDto.isShowDocumentsPanel()));
            processDataService
                    .saveProcessData(processDefId, activityId,
                            "showInfoPanel", String.valueOf(processActivitySettingsDto.isShowInfoPanel()));
            processDataService
                    .saveProcessData(processDefId, activityId,
                            "showDescriptionPanel", String.valueOf(processActivitySettingsDto.isShowDescriptionPanel()));
            processDataService
                    .saveProcessData(processDefId, activityId,
                            "showHistoryPanel", String.valueOf(processActivitySettingsDto.isShowHistoryPanel()));
            processDataService
                    .saveProcessData(processDefId, activityId,
                            "showMapPanel", String.valueOf(processActivitySettingsDto.isShowMapPanel()));
        });
    }

    /**
     * Blank or null text returns the default. Otherwise only "true" in any letter case gives true,
     * so "TRUE" yields true while "yes" or "1" yields false without falling back to the default.
     */
    private boolean toBooleanWithDefaultValue(String booleanValue, boolean defaultValue) {
        return StringUtils.isBlank(booleanValue) ? defaultValue : Boolean.parseBoolean(booleanValue);
    }

    /**
     * name is a message key translated here through the static MessageHelper. The function
     * extracts the cell text from each activity in data.
     */
    private ExportColumn buildExportColumn(String name, List<ProcessActivityDto> data, Function<ProcessActivityDto, String> supplier) {
        return ExportColumnBuilder.create()
                .name(MessageHelper.getMessage(name))
                .data(data)
                .by(supplier)
                .build();
    }

    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e){
        // The same key is resolved for the log line and the body. The exception's own message is
        // not used.
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

}
