/*
 * Serves the history entries of one process as JSON or as a downloadable export file. Both
 * endpoints load the entries through HistoryService.getForProcess, skipping the access check while
 * SimulationUtils reports a simulation, and otherwise wrapping the load in
 * AuthorizationHelper.ensureProcessAccess with the optional rights key. The export sorts the
 * entries by a named field, builds five localized columns over the same sorted list, and streams
 * the ExportService output straight into the servlet response.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import static java.util.Objects.requireNonNull;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.form.service.HistoryService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/processes/{processId}/history")
@Api(tags = "processes")
@AllArgsConstructor(onConstructor_ = @Autowired)
@Slf4j
public class ProcessHistoryController {
    private final HistoryService historyService;
    private final MessageHelperBean messageHelper;
    private final ExportService exportService;

    @ApiOperation(value = "Downloading process history", notes = "Retrieves process history for process")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    @GetMapping
    @ResponseBody
    public ResponseEntity<List<HistoryDto>> get(
            @ApiParam(value = "Id of the process", required = true)
            @PathVariable String processId,
            @ApiParam(value = "Rights key of the process")
            @RequestParam(required = false) String rightKey,
            @ApiParam(value = "Specify whether to show system tasks", defaultValue = "true")
            @RequestParam(required = false, defaultValue = "true") boolean showSystemTasks
    ) {
        // In a simulation the history is returned with status 200, and neither an access check nor
        // the rights key is used.
        if (SimulationUtils.isInSimulation()) {
            List<HistoryDto> historyEntries = historyService.getForProcess(processId, showSystemTasks);
            return new ResponseEntity<>(historyEntries, HttpStatus.OK);
        }

        // The helper is fetched from the Spring context at call time instead of being injected;
        // its ResponseEntity, holding the history as body on success, is returned as is.
        AuthorizationHelper authorizationHelper = SpringContext.getBean(AuthorizationHelper.class);
        return authorizationHelper.ensureProcessAccess(processId, rightKey,  () -> historyService.getForProcess(processId, showSystemTasks));
    }

    @ApiOperation(value = "Exporting process history", notes = "Exports process history for process with given processId")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    @GetMapping("export/{extension}")
    @ResponseBody
    public void exportProcessHistory(
            HttpServletResponse response,
            @ApiParam(value = "Id of the process", required = true)
            @PathVariable String processId,
            @ApiParam(value = "Extension", required = true)
            @PathVariable("extension") String extensionName,
            @ApiParam(value = "Sort by column")
            @RequestParam(required = false, defaultValue = "startDate") String sortBy,
            @ApiParam(value = "Direction of the sorting")
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
            @ApiParam(value = "Rights key of the process")
            @RequestParam(required = false) String rightKey,
            @ApiParam(value = "Specify whether to show system tasks", defaultValue = "true")
            @RequestParam(required = false, defaultValue = "true") boolean showSystemTasks
    ) throws IOException {
        // the suffix in any letter case, as the other exports take it
        ExportExtension extension = ExportExtension.valueOf(extensionName.toUpperCase());
        // By this point the extension name has already been resolved; an unknown name throws
        // IllegalArgumentException from Enum.valueOf before any history is loaded.
        List<HistoryDto> rawHistory;
        if(SimulationUtils.isInSimulation()){
            // requireNonNull turns a null history into a NullPointerException here rather than
            // later in the sort.
            rawHistory = requireNonNull(historyService.getForProcess(processId, showSystemTasks));
        }else{
            AuthorizationHelper authorizationHelper = SpringContext.getBean(AuthorizationHelper.class);
            ResponseEntity<List<HistoryDto>> authorizedRawHistory =
                    authorizationHelper.ensureProcessAccess(processId, rightKey,  () -> historyService.getForProcess(processId, showSystemTasks));
            // A refused user gets the refusal (403) instead of a file.
            if (authorizedRawHistory.getStatusCode() != HttpStatus.OK) {
                // The status from the helper's response is copied onto the servlet response, and
                // nothing is written to the body.
                response.setStatus(authorizedRawHistory.getStatusCodeValue());
                return;
            }
            // Only a 200 response gets here, so its body is the loaded history.
            rawHistory = authorizedRawHistory.getBody();
        }
        // DtoComparator orders entries by the HistoryDto field named in sortBy, which is startDate
        // ascending unless the request says otherwise.
        List<HistoryDto> history = rawHistory
                .stream()
                .sorted(DtoComparator.of(HistoryDto.class, sortBy, sortDirection))
                .collect(Collectors.toList());

        // Column order here is the column order in the file; each header is a localized message,
        // and each column reads its cells from the same sorted list, so rows stay aligned across
        // columns.
        List<ExportColumn> columns = List.of(
                buildExportColumn(messageHelper.getMessage("Nazwa_zadania"), history, HistoryDto::getActivityName),
                buildExportColumn(messageHelper.getMessage("Data_rozpoczecia"), history, HistoryDto::getStartDate),
                buildExportColumn(messageHelper.getMessage("Data_zakonczenia"), history, HistoryDto::getFinishDate),
                buildExportColumn(messageHelper.getMessage("Wykonawca"), history, HistoryDto::getPerformer),
                buildExportColumn(messageHelper.getMessage("Status_zadania"), history, HistoryDto::getStatus)
        );
        // The export title is localized as well.
        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Historia_procesu"))
                .columns(columns)
                .build();

        // Headers are set before exportService writes to the output stream, since they cannot
        // change once the body has started; the file is offered as an attachment named
        // export.<suffix>, with the suffix taken from the chosen extension.
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extension.getExtension()));
        exportService.export(model, extension, response.getOutputStream());
    }

    /**
     * Builds one column from a header, the full row list and an extractor that turns each
     * HistoryDto into that column's cell text.
     */
    private ExportColumn buildExportColumn(String name, List<HistoryDto> data, Function<HistoryDto, String> supplier) {
        return ExportColumnBuilder.create()
                .name(name)
                .data(data)
                .by(supplier)
                .build();
    }
}
