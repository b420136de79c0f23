/*
 * Maps each user field key to its import column header, builds the reverse map from header to key,
 * and lists withoutActivation as the only optional column, all filled once in the private
 * constructor. getInstance creates the shared instance lazily, and every getter returns the same
 * array or map to all callers.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class UserMappings implements StructureMappings {
    private String[] columnNames;
    private Map<String, String> columnMappings;
    private Map<String, String> reverseColumnMappings;
    private String[] optionalColumns;
    private static UserMappings instance;

    private UserMappings() {
        initColumnNames();
        initColumnMappings();
        initReverseColumnMappings();
        initOptionalColumns();
    }

    public static UserMappings getInstance() {
        if (instance == null) {
            instance = new UserMappings();
        }
        return instance;
    }

    /**
     * Needs columnMappings to be filled, so the constructor calls it after initColumnMappings;
     * every header is distinct, so each one maps back to exactly one key.
     */
    private void initReverseColumnMappings() {
        reverseColumnMappings = new HashMap<>();
        for (String key : columnMappings.keySet()) {
            reverseColumnMappings.put(columnMappings.get(key), key);
        }
    }

    private void initColumnMappings() {
        columnMappings = new HashMap<>();
        columnMappings.put("userName", "Login");
        columnMappings.put("firstName", "Imię");
        columnMappings.put("lastName", "Nazwisko");
        columnMappings.put("password", "Hasło");
        columnMappings.put("email", "Email");
        columnMappings.put("number", "Nr");
        columnMappings.put("groups", "Grupy");
        columnMappings.put("positions", "Stanowiska");
        columnMappings.put("withoutActivation", "Bez aktywacji");
    }

    private void initColumnNames() {
        // The first eight keys follow the order of importUser's string parameters, and
        // withoutActivation comes last.
        columnNames = new String[] { "userName", "firstName", "lastName", "password", "email", "number", "groups",
                "positions", "withoutActivation" };
    }

    private void initOptionalColumns() {
        // withoutActivation is the only optional key, unlike PositionMappings, whose
        // getOptionalColumns returns null.
        optionalColumns = new String[] { "withoutActivation" };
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
        return optionalColumns;
    }
}
