/*
 * Holds a sheet name, optional headers and rows stored as maps from column key to CellValue. Raw
 * object rows are wrapped into CellValues without a position when they come in and unwrapped again
 * by getData. Imported rows that already carry cell positions are stored as given and returned
 * unchanged by getImportCellData.
 */
package com.valdador.cuf.io.office.model;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SheetDefinition {

    protected List<Map<String, CellValue<?>>> data;
    protected String name;
    protected String[] headers;

    SheetDefinition(String name, List<Map<String, Object>> data) {
        this(name, data, null);
    }

    /**
     * Wraps the raw rows at once, so a null data list throws NullPointerException here.
     */
    public SheetDefinition(String name, List<Map<String, Object>> data, String[] headers) {
        this.data = convertObjectToCell(data);
        this.name = name;
        this.headers = headers;
    }

    public SheetDefinition(List<Map<String, CellValue<?>>> data, String name, String[] headers) {
        this.name = name;
        this.data = data;
        this.headers = headers;
    }

    /**
     * Builds new lists and maps on every call, so edits to the result do not reach the stored
     * rows.
     */
    public List<Map<String, Object>> getData() {
        return convertCellToObject();
    }

    public List<Map<String, CellValue<?>>> getImportCellData() {
        return this.data;
    }

    public String getName() {
        return name;
    }

    public String[] getHeaders() {
        return headers;
    }

    /**
     * A map entry whose CellValue is itself null makes this throw NullPointerException.
     */
    protected List<Map<String, Object>> convertCellToObject() {
        List<Map<String, Object>> result = Lists.newArrayList();
        for (Map<String, CellValue<?>> map : data) {
            Map<String, Object> converted = new HashMap<>();
            for (Map.Entry<String, CellValue<?>> entry : map.entrySet()) {
                converted.put(entry.getKey(), entry.getValue().getValue());
            }
            result.add(converted);
        }

        return result;
    }

    /**
     * Every value, including null, is wrapped with row and column -1 and no sheet name, since it
     * comes from no real cell.
     */
    protected List<Map<String, CellValue<?>>> convertObjectToCell(List<Map<String, Object>> source) {
        List<Map<String, CellValue<?>>> result = Lists.newArrayList();
        for (Map<String, Object> map : source) {
            Map<String, CellValue<?>> converted = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                CellValue<Object> cell = new CellValue<>(-1, -1, null, entry.getValue());
                converted.put(entry.getKey(), cell);
            }
            result.add(converted);
        }

        return result;
    }

}
