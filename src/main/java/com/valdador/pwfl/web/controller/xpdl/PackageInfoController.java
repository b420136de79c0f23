/*
 * Answers questions about XPDL workflow packages: whether a file name is already installed, and
 * which process variables would clash with the column types of existing non-empty process tables.
 * The three databaseChanges endpoints feed into each other. A package id resolves to a file name,
 * the file name to XPDL text read from the repository directory, and the text to a parsed package.
 * All three end in getDatabaseChanges, which inspects the database schema through one Hibernate
 * session opened per call.
 */
package com.valdador.pwfl.web.controller.xpdl;

import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.form.util.PackageUtils;
import com.valdador.pwfl.web.dto.xpdl.TypeIncompatibilityDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller class for PackageInfo tasks.
 */
@Slf4j
@RestController
@RequestMapping("xpdlInfo")
@Api(tags = "packages")
public class PackageInfoController {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Method checks if package with give name is already installed in the system and returns it's id if yes.
     */
    @GetMapping("checkLoaded")
    @ResponseBody
    @ApiOperation(value = "Checking the loading of the package",
            notes = "The response contains information about whether the package is already loaded into the system. If so, its id is also returned.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad input parameter")
    })
    public Map<String, Object> getCheckXpdl(@ApiParam(value = "XPDL file name with extension", required = true) @RequestParam String xpdlFilename) {
        // The response has success set to false when the repository manager does not know the name
        // or any step throws. Otherwise success is true with a loaded flag, and packageId is
        // present only when loaded is true.
        Map<String, Object> response = new HashMap<>();
        try {

            String packageId = Shark.getInstance().getRepositoryManager().getPackageId(xpdlFilename);

            if (packageId != null) {
                Package packageObj = XpdlPackageManager.getInstance().getPackage(packageId);
                // A name known to the repository whose package XpdlPackageManager cannot return
                // still counts as success, but is reported with loaded set to false.
                if (packageObj != null) {
                    response.put("success", true);
                    response.put("loaded", true);
                    response.put("packageId", packageObj.getId());
                } else {
                    response.put("success", true);
                    response.put("loaded", false);
                }
            } else {
                response.put("success", false);
            }
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            response.put("success", false);
        }

        return response;
    }

    @ApiOperation(value = "", hidden = true)
    @GetMapping("databaseChanges/id")
    @ResponseBody
    public List<TypeIncompatibilityDto> getDatabaseChangesById(@RequestParam("packageId") String packageId) throws Exception {
        XpdlPackageManager manager = XpdlPackageManager.getInstance();
        String xpdlFilename = manager.getFileNameByPackageId(packageId);
        return getDatabaseChangesByFilename(xpdlFilename);
    }

    @ApiOperation(value = "", hidden = true)
    @GetMapping("databaseChanges/filename")
    @ResponseBody
    public List<TypeIncompatibilityDto> getDatabaseChangesByFilename(@RequestParam("xpdlFilename") String xpdlFilename) throws Exception {
        String absolutePath = XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator + xpdlFilename;
        File xpdlFile = new File(absolutePath);
        // Both paths are made canonical before comparing them. A name such as "../other.xpdl"
        // resolves outside the repository directory and is rejected with IllegalArgumentException
        // before any file is read.
        Path repositoryPath = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator).getCanonicalFile().toPath();
        if (!xpdlFile.getCanonicalFile().toPath().startsWith(repositoryPath)) {
            throw new IllegalArgumentException("Invalid XPDL file name: " + xpdlFilename);
        }
        // The file is always decoded as UTF-8, whatever encoding its XML declaration names.
        String xpdl = FileUtils.readFileToString(xpdlFile, StandardCharsets.UTF_8);
        return getDatabaseChangesByXpdl(xpdl);
    }

    @ApiOperation(value = "", hidden = true)
    @GetMapping("databaseChanges/xpdl")
    @ResponseBody
    public List<TypeIncompatibilityDto> getDatabaseChangesByXpdl(@RequestParam("xpdl") String xpdl) {
        Package packageObj = PackageUtils.buildPackage(xpdl);
        return getDatabaseChanges(packageObj);
    }

    private List<TypeIncompatibilityDto> getDatabaseChanges(Package packageObj) {
        Session session = sessionFactory.openSession();
        // All table and column probes run inside this single transaction on a session that belongs
        // to this call only.
        Transaction transaction = session.beginTransaction();
        try {
            List<TypeIncompatibilityDto> incompatiblesList = new LinkedList<>();
            WorkflowProcesses processes = packageObj.getWorkflowProcesses();
            for (int i = 0; i < processes.size(); i++) {
                WorkflowProcess process = (WorkflowProcess) processes.get(i);
                String processId = process.getId();
                String processTableName = XpdlTools.getTableName(processId);
                // Only processes whose table already exists and holds rows are checked. A missing
                // or empty table gives no entries for that process, since it has no stored data
                // that could conflict.
                if (XpdlTools.checkTableExists(processTableName, session) && !XpdlTools.isTableEmpty(processTableName, session)) {
                    DataFields dataFields = process.getDataFields();
                    for (int j = 0; j < dataFields.size(); j++) {
                        DataField dataField = (DataField) dataFields.get(j);
                        // Each data field adds at most one entry to the result, and fields in
                        // conflict are listed in process order and then field order.
                        Optional<TypeIncompatibilityDto> incompatibilityDto = findTypeIncompatibility(processId, dataField, session);
                        if (incompatibilityDto.isPresent()) {
                            incompatiblesList.add(incompatibilityDto.get());
                        }
                    }
                }
            }

            // Read-only check: nothing done in this transaction is meant to be kept
            transaction.rollback();
            return incompatiblesList;
        } finally {
            // The session is closed here whether the scan returns normally or throws.
            if (session.isOpen()) {
                session.close();
            }
        }
    }

    private Optional<TypeIncompatibilityDto> findTypeIncompatibility(String processDefId, DataField dataField, Session session) {
        String variableId = dataField.getId();
        // A variable with no column yet is never reported. Only existing columns whose current
        // class is incompatible with the variable's Java type produce an entry.
        if (XpdlTools.checkColumnExists(XpdlTools.getTableName(processDefId), variableId, session)) {
            String variableClassName = dataField.getDataType().getJavaType();
            String currentColumnClassName = XpdlTools.getColumnClassName(XpdlTools.getTableName(processDefId), variableId, session);

            if (!XpdlTools.isPmidxClassCompatibleWithClass(currentColumnClassName, variableClassName)) {
                return Optional.of(TypeIncompatibilityDto.builder()
                        .processDefId(processDefId)
                        .variableId(variableId)
                        .build());
            }
        }
        // An empty result means this field has no conflict, either because its column is missing
        // or because its type is compatible.
        return Optional.empty();
    }
}
