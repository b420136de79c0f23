/*
 * Maps each position field key to the column header used in import files and builds the reverse
 * map from header back to key, all filled once in the private constructor. getInstance creates the
 * single instance lazily on its first call, and every getter hands the same array or map to all
 * callers.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class PositionMappings implements StructureMappings {

    private String[] columnNames;
    private Map<String, String> columnMappings;
    private Map<String, String> reverseColumnMappings;
    private static PositionMappings instance;

    public static PositionMappings getInstance() {
        if (instance == null) {
            instance = new PositionMappings();
        }
        return instance;
    }

    private PositionMappings() {
        initColumnNames();
        initColumnMappings();
        initReverseColumnMappings();
    }

    /**
     * Needs columnMappings to be filled, so the constructor calls it after initColumnMappings;
     * every header is distinct, so no key is lost in the reverse map.
     */
    private void initReverseColumnMappings() {
        reverseColumnMappings = new HashMap<>();
        for (String key : columnMappings.keySet()) {
            reverseColumnMappings.put(columnMappings.get(key), key);
        }

    }

    private void initColumnMappings() {
        columnMappings = new HashMap<>();
        columnMappings.put("name", "Nazwa");
        columnMappings.put("symbol", "Symbol");
        columnMappings.put("higherPosition", "Stanowisko nadrzędne");
        columnMappings.put("orgUnit", "Jednostka organizacyjna");
        columnMappings.put("roles", "Role");
    }

    private void initColumnNames() {
        // Same order as the parameters of importPosition.
        columnNames = new String[] { "name", "symbol", "higherPosition", "orgUnit", "roles" };
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public Map<String, String> getColumnMappings() {
        return columnMappings;
    }

    @Override
    public Map<String, String> getReverseColumnMappings() {
        return reverseColumnMappings;
    }

    @Override
    public String[] getOptionalColumns() {
        // No position column is optional, and callers get null rather than an empty array.
        return null;
    }

}
