/*
 * Maps the import's field keys, such as userName or positionSymbol, to database column names in
 * both directions, and keeps the column names in order. The constructor fills fifteen columns and
 * then derives the reverse map from the forward one. setColumnNames renames columns by position:
 * the field of the old column at each index moves to the new name at that index, and the reverse
 * map is then rebuilt.
 */
package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.valdador.cuf.plannedtask.administration.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

public class DBMappings implements StructureMappings {

    private String[] columnNames;
    private Map<String, String> columnMappings;
    private Map<String, String> reverseColumnMappings;

    /**
     * Requires exactly as many names as there are now, and throws IllegalArgumentException
     * otherwise. For example, passing "login" first, where "userid" stood first, makes userName
     * map to "login".
     */
    public void setColumnNames(String[] columnNames) {
        if (this.columnNames.length != columnNames.length) {
            throw new IllegalArgumentException("Nieprawidałowa ilość kolumn: " + columnNames.length);
        }
        // This must run before the array is replaced, because it looks up each old column name in
        // the old reverse map to find that column's field.
        changeColumnMapings(columnNames);
        this.columnNames = columnNames;
        initReverseColumnMappings();
    }

    private void changeColumnMapings(String[] columnNames) {
        String[] fields = new String[columnNames.length];
        int i = 0;
        for (String colName : this.columnNames) {
            fields[i] = reverseColumnMappings.get(colName);
            i++;
        }
        columnMappings.clear();
        i = 0;
        for (String colName : columnNames) {
            columnMappings.put(fields[i], colName);
            i++;
        }
    }

    public DBMappings() {
        this.initColumnNames();
        this.initColumnMappings();
        this.initReverseColumnMappings();
    }

    private void initReverseColumnMappings() {
        this.reverseColumnMappings = new HashMap<String, String>();
        for (String key : columnMappings.keySet()) {
            this.reverseColumnMappings.put(columnMappings.get(key), key);
        }
    }

    private void initColumnMappings() {
        columnMappings = new HashMap<String, String>();
        columnMappings.put("userName", "userid");
        columnMappings.put("firstName", "firstname");
        columnMappings.put("lastName", "lastname");
        columnMappings.put("password", "pass");
        columnMappings.put("email", "email");
        columnMappings.put("number", "usernumber");
        columnMappings.put("groups", "groups");

        columnMappings.put("positionName", "posname");
        columnMappings.put("positionSymbol", "possym");
        columnMappings.put("higherPositionSymbol", "higherpossym");
        columnMappings.put("roles", "roles");

        columnMappings.put("organizationalUnitName", "ou");
        columnMappings.put("organizationalUnitSymbol", "ousym");
        columnMappings.put("higherOrganizationalUnitSymbol", "higherousym");
        columnMappings.put("directorPositionSymbol", "dirpossym");
    }

    /**
     * The order matters to setColumnNames: each index stands for the field its column maps to, so
     * index 0, "userid", is userName.
     */
    private void initColumnNames() {
        columnNames = new String[] {"userid", "firstname", "lastname", "pass", "email", "usernumber", "groups",
                "posname", "possym", "higherpossym", "roles", "ou", "ousym", "higherousym", "dirpossym"};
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


}
