/*
 * Spring component that exports the current organizational structure to an Excel file.
 * ExportStructureBuilder supplies row maps for users, positions, org units and groups. Each
 * becomes a named sheet whose column mappings and column order come from the matching
 * StructureMappings, with its optional columns removed. ExcelWriter then writes the four sheets to
 * the file; the sheet names match those the import side reads.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.ExcelWriter;
import com.valdador.cuf.io.office.model.ExportSheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.GroupMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.OrgUnitMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.PositionMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.UserMappings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StructureExporter {
    
    private static final Logger log = LoggerFactory.getLogger(StructureExporter.class);
    
    /**
     * Injected by Spring, so the class must be obtained from the context rather than constructed
     * directly; ExportOrgStructure does this through SpringContext.getBean.
     */
    @Autowired
    ExportStructureBuilder structureBuilder;

    public void exportStructure(String path) {
        log.info("Export strucutre to Excel File: {}", path);
        // Reading completes before the output file is opened, so a failure while building the data
        // leaves the target file untouched.
        List<ExportSheetDefinition> sheets = readStructure();
        write(sheets, path);
    }
    
    /**
     * All four data lists are built before any sheet is defined. Sheets are added in the order
     * users, positions, org units, groups, which is the order passed to ExcelWriter.
     */
    private List<ExportSheetDefinition> readStructure() {
        List<Map<String, Object>> users = structureBuilder.buildUsersMap();
        log.debug("Builded usersData. Size: {}", users.size());
        List<Map<String, Object>> positions = structureBuilder.buildPositionsMap();
        log.debug("Builded positionsData. Size: {}", positions.size());
        List<Map<String, Object>> orgUnits = structureBuilder.buildOrgUnitsMap();
        log.debug("Builded orgUnitsData. Size: {}", orgUnits.size());
        List<Map<String, Object>> groups = structureBuilder.buildGroupsMap();
        log.debug("Builded groupsData. Size: {}", groups.size());
        List<ExportSheetDefinition> sheets = new ArrayList<ExportSheetDefinition>();
        
        ExportSheetDefinition usersSheet = new ExportSheetDefinition("Użytkownicy", users);
        StructureMappings um = UserMappings.getInstance();
        usersSheet.setMappings(prepareMandatoryColumnsMappings(um));
        usersSheet.setKeysOrder(prepareMandatoryColumnsNames(um));
        
        ExportSheetDefinition positionsSheet = new ExportSheetDefinition("Stanowiska", positions);
        StructureMappings pm = PositionMappings.getInstance();
        positionsSheet.setMappings(prepareMandatoryColumnsMappings(pm));
        positionsSheet.setKeysOrder(prepareMandatoryColumnsNames(pm));

        ExportSheetDefinition orgUnitsSheet = new ExportSheetDefinition("Jednostki organizacyjne", orgUnits);
        StructureMappings om = OrgUnitMappings.getInstance();
        orgUnitsSheet.setMappings(prepareMandatoryColumnsMappings(om));
        orgUnitsSheet.setKeysOrder(prepareMandatoryColumnsNames(om));
        
        ExportSheetDefinition groupsSheet = new ExportSheetDefinition("Grupy", groups);
        StructureMappings gm = GroupMappings.getInstance();
        groupsSheet.setMappings(prepareMandatoryColumnsMappings(gm));
        groupsSheet.setKeysOrder(prepareMandatoryColumnsNames(gm));
        
        sheets.addAll(Arrays.asList(usersSheet, positionsSheet, orgUnitsSheet, groupsSheet));
        return sheets;
    }
    
    /**
     * Returns the mapping's own column map unchanged when no optional columns are declared;
     * otherwise returns a new map without the entries whose key is listed as optional. Example:
     * columns {a, b, c} with optional [b] give {a, c}.
     */
    private Map<String, String> prepareMandatoryColumnsMappings(StructureMappings sm) {
        if(sm.getOptionalColumns() == null) {
            return sm.getColumnMappings(); 
        }
        List<String> optionalColumns = Arrays.asList(sm.getOptionalColumns());
        Map<String, String> result = new HashMap<>();
        for(Map.Entry<String, String> mapping : sm.getColumnMappings().entrySet()) {
            if(!optionalColumns.contains(mapping.getKey())) {
                result.put(mapping.getKey(), mapping.getValue());
            }
        }
        return result;
    }
    
    /**
     * Applies the same filtering to the column order: kept names stay in their original relative
     * order, packed from index 0. With names [a, b, c] and optional [b], the first two slots are a
     * and c.
     */
    private String[] prepareMandatoryColumnsNames(StructureMappings sm) {
        if(sm.getOptionalColumns() == null) {
            return sm.getColumnNames(); 
        }
        
        List<String> optionalColumns = Arrays.asList(sm.getOptionalColumns());
        String[] result = new String[sm.getColumnNames().length];
        int i = 0;
        for(String name : sm.getColumnNames()) {
           if(!optionalColumns.contains(name)) {
               result[i++] = name;
           }
        }
        return result;
    }
    
    /**
     * Any failure while opening or writing the file is wrapped in CUFServiceException; the stream
     * is closed quietly in finally, whether or not writing succeeded.
     */
    private void write(List<ExportSheetDefinition> sheets, String path) {
        OutputStream os = null;
        try {
            log.info("Writing...");
            os = new FileOutputStream(new File(path));
            ExcelWriter ew = new ExcelWriter();
            ew.write(sheets, os);
        } catch (Exception e) {
            throw new CUFServiceException(e);
        } finally {
            IOUtils.closeQuietly(os);
        }

    }

}
