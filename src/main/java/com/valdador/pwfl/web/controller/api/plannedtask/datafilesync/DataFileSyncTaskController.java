/*
 * Exposes administrator-only REST endpoints to list, create, update and delete data file sync
 * configurations, passing each change straight to DataFileSyncConfigurationService. Every endpoint
 * first asserts full administration rights with an empty callback. Listing loads all
 * configurations, optionally filters them by name and paginates the result in memory.
 */
package com.valdador.pwfl.web.controller.api.plannedtask.datafilesync;

import com.valdador.pwfl.plannedtask.datafilesync.DataFileSyncConfiguration;
import com.valdador.pwfl.plannedtask.datafilesync.DataFileSyncConfigurationService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("dataFileSync")
@Api(hidden = true)
public class DataFileSyncTaskController {

    private final DataFileSyncConfigurationService dataFileSyncConfigurationService;
    private final AuthorizationHelper authorizationHelper;

    @Autowired
    public DataFileSyncTaskController(DataFileSyncConfigurationService dataFileSyncConfigurationService,
                                      AuthorizationHelper authorizationHelper) {
        this.dataFileSyncConfigurationService = dataFileSyncConfigurationService;
        this.authorizationHelper = authorizationHelper;
    }

    @GetMapping("/configuration")
    public CountedResult<DataFileSyncConfiguration> getAllConfigurations(@RequestParam(required = false) Integer start,
                                                    @RequestParam(required = false) Integer limit,
                                                    @RequestParam(required = false) String query) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // All configurations are fetched, and filtering and paging happen here rather than in the
        // service.
        List<DataFileSyncConfiguration> configurations = dataFileSyncConfigurationService.findAll();
        // A null, empty or whitespace-only query skips filtering.
        if (StringUtils.isNotBlank(query)){
            // Case-insensitive substring match on the name. For example, query "Sync" keeps
            // "nightlySyncJob". The stream's toList() yields an unmodifiable list.
            configurations = configurations.stream().filter(configuration -> configuration.getName().toLowerCase().contains(query.toLowerCase())).toList();
        }
        // start is an offset into the filtered list and limit is the page size. Both may be null
        // when the client omits them. The count covers the filtered list, not every configuration.
        return Paginator.forAll(configurations).viewPageByOffset(start, limit);
    }

    @PostMapping("/configuration")
    public DataFileSyncConfiguration addConfiguration(@RequestBody DataFileSyncConfiguration configuration) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return dataFileSyncConfigurationService.addConfiguration(configuration);
    }

    /**
     * Updates use POST with the id in the path, not PUT. The id from the path is passed alongside
     * the body.
     */
    @PostMapping("/configuration/{id}")
    public DataFileSyncConfiguration updateConfiguration(@PathVariable Long id, @RequestBody DataFileSyncConfiguration configuration) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return dataFileSyncConfigurationService.updateConfiguration(id, configuration);
    }

    @DeleteMapping("/configuration/{id}")
    public RestResult deleteConfiguration(@PathVariable Long id) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        dataFileSyncConfigurationService.deleteConfiguration(id);
        // Returns success with an empty message once the service call returns without throwing.
        return new RestResult(true, "");
    }
}
