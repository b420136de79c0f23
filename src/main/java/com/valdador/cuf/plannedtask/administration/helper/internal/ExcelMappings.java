/*
 * Describes the spreadsheet layout for a structure import. It holds the fifteen header labels in
 * column order, a map from field keys such as userName to those labels, and the inverse map that
 * turns a header back into a field key. All three are built once in the constructor and returned
 * as they are by the getters. It serves both StructureMappings interfaces, and as a Spring
 * singleton it can also be fetched through getInstance.
 */
package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.valdador.cuf.plannedtask.administration.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ExcelMappings implements StructureMappings,
        com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings {

    private String[] columnNames;
    private Map<String, String> columnMappings;
    private Map<String, String> reverseColumnMappings;

    public ExcelMappings() {
        this.initColumnNames();
        this.initColumnMappings();
        this.initReverseColumnMappings();
    }

    /**
     * The inversion holds because every label in the forward map is distinct; if two fields shared
     * a label, only one of them would remain.
     */
    private void initReverseColumnMappings() {
        this.reverseColumnMappings = new HashMap<String, String>();
        for (String key : columnMappings.keySet()) {
            this.reverseColumnMappings.put(columnMappings.get(key), key);
        }
    }

    /**
     * The HashMap matches labels as exact strings, so a header resolves to a field only if it
     * agrees character for character, including Polish diacritics and spaces.
     */
    private void initColumnMappings() {
        columnMappings = new HashMap<String, String>();
        columnMappings.put("userName", "Login");
        columnMappings.put("firstName", "Imię");
        columnMappings.put("lastName", "Nazwisko");
        columnMappings.put("password", "Hasło");
        columnMappings.put("email", "Email");
        columnMappings.put("number", "Nr");
        columnMappings.put("groups", "Grupy");

        columnMappings.put("positionName", "Nazwa stanowiska");
        columnMappings.put("positionSymbol", "Symbol stanowiska");
        columnMappings.put("higherPositionSymbol", "Symbol stanowiska nadrzędnego");
        columnMappings.put("roles", "Role");

        columnMappings.put("organizationalUnitName", "Nazwa jednostki organizacyjnej");
        columnMappings.put("organizationalUnitSymbol", "Symbol jednostki organizacyjnej");
        columnMappings.put("higherOrganizationalUnitSymbol", "Symbol jednostki nadrzędnej");
        columnMappings.put("directorPositionSymbol", "Symbol stanowiska kierowniczego");
    }

    /**
     * The column order is kept only in this array, because the HashMaps keep no order.
     */
    private void initColumnNames() {
        columnNames = new String[] {"Login", "Imię", "Nazwisko", "Hasło", "Email", "Nr", "Grupy", "Nazwa stanowiska",
                "Symbol stanowiska", "Symbol stanowiska nadrzędnego", "Role", "Nazwa jednostki organizacyjnej",
                "Symbol jednostki organizacyjnej", "Symbol jednostki nadrzędnej", "Symbol stanowiska kierowniczego"};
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

    /** The flat (one sheet) layout has no optional columns. */
    @Override
    public String[] getOptionalColumns() {
        return null;
    }

    /** The program's bean. */
    public static ExcelMappings getInstance() {
        return com.valdador.pwfl.util.SpringContext.getBean(ExcelMappings.class);
    }
}
