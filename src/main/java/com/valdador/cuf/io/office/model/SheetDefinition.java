/*
 * Holds a named sheet's rows, each a map from column key to CellValue, plus optional headers. Rows
 * of plain objects are wrapped into CellValues on the way in and unwrapped on the way out. Callers
 * can thus work with raw values, while rows built from real cells keep their positions.
 */
package com.valdador.cuf.io.office.model;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SheetDefinition {

    protected List<Map<String, CellValue<?>>> data;
    protected String name;

    protected String[] headers;

    /**
     * Constructor.
     *
     * @param name         SheetDefinition name
     * @param data         SheetDefinition data list
     */
    public SheetDefinition(String name, List<Map<String, Object>> data) {
        this(name, data, null);
    }

    public SheetDefinition(String name, List<Map<String, Object>> data, String[] headers) {
        this.data = convertObjectToCell(data);
        this.name = name;
        this.headers = headers;
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show through.
     */
    public SheetDefinition(List<Map<String, CellValue<?>>> data, String name, String[] headers) {
        this.name = name;
        this.data = data;
        this.headers = headers;
    }

    /**
     * Builds a new list of new maps on every call; edits to the result never reach the stored
     * data.
     */
    public List<Map<String, Object>> getData() {
        return convertCellToObject();
    }

    public List<Map<String, CellValue<?>>> getImportCellData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public String[] getHeaders() {
        return this.headers;
    }

    protected List<Map<String, Object>> convertCellToObject() {
        List<Map<String, Object>> result = Lists.newArrayList();

        for (Map<String, CellValue<?>> map : data) {
            Map<String, Object> converted = new LinkedHashMap<>();
            for (Entry<String, CellValue<?>> entry : map.entrySet()) {
                converted.put(entry.getKey(), entry.getValue().getValue());
            }
            result.add(converted);
        }

        return result;
    }

    protected List<Map<String, CellValue<?>>> convertObjectToCell(List<Map<String, Object>> source) {
        List<Map<String, CellValue<?>>> result = Lists.newArrayList();

        for (Map<String, Object> map : source) {
            // A LinkedHashMap keeps each row's keys in the source map's iteration order.
            Map<String, CellValue<?>> converted = new LinkedHashMap<>();
            for (Entry<String, Object> entry : map.entrySet()) {
                // Values wrapped from plain objects have no real position: row and column are -1
                // and the sheet name is null, so their alias and sheet name say nothing about
                // location.
                CellValue<Object> cell = new CellValue<>(-1, -1, null, entry.getValue());
                converted.put(entry.getKey(), cell);
            }
            result.add(converted);
        }

        return result;
    }

}
