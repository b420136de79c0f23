/*
 * Describes a sheet to import: its name, a stream or path for the input, the expected column keys
 * and headers, per-key value readers, and column rules taken from a StructureMappings object.
 * Unlike the export definition, keys come only from the mappings, which the constructor fills with
 * the structure's reverse column mappings. A definition built without structure mappings, and
 * never given mappings or keys, therefore throws the first time keys or headers are requested.
 * Keys and headers are computed once and then cached.
 */
package com.valdador.cuf.io.office.model;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.reader.ValueReader;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;
import com.valdador.cuf.util.collection.map.MapUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportSheetDefinition {

    private static final Logger log = LoggerFactory.getLogger(ImportSheetDefinition.class);

    private String name;
    private String[] keysOrder;
    private String[] headers;

    private InputStream input;
    private String path;

    private Map<String, ValueReader> valueReaders = new HashMap<>();

    /**
     * Key-to-header lookup; with a structure this is its reverse column mappings, otherwise it
     * stays null until set.
     */
    private Map<String, String> mappings;
    private String[] optionalColumns;
    /**
     * True when no structure mappings were given; otherwise the structure decides.
     */
    private boolean shouldValidateColumns;
    /**
     * Stays null unless the three-argument constructor supplies it.
     */
    private List<String> columnsToImport;

    /**
     * Constructor.
     *
     * @param name SheetDefinition name
     */
    public ImportSheetDefinition(String name) {
        this(name, null);
    }

    public ImportSheetDefinition(String name, StructureMappings structureMappings) {
        this.name = name;
        this.mappings = structureMappings == null ? null : structureMappings.getReverseColumnMappings();
        this.setOptionalColumns(structureMappings == null ? null : structureMappings.getOptionalColumns());
        this.shouldValidateColumns = structureMappings == null ? true : structureMappings.shouldValidateColumns();
    }

    public ImportSheetDefinition(String name, StructureMappings structureMappings, List<String> columnsToImport) {
        this(name, structureMappings);
        this.columnsToImport = columnsToImport;
    }

    public InputStream getInput() {
        return input;
    }

    public void setInput(InputStream input) {
        this.input = input;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    /**
     * Keys set explicitly take precedence; otherwise the mapping keys are used, and an absent or
     * empty mapping throws.
     */
    public String[] getKeysOrder() {
        if (keysOrder == null) {
            keysOrder = readKeysFromMappings();
            if (keysOrder == null) {
                throw new CUFServiceException("Can't read sheet keys");
            }
        }
        return keysOrder;
    }

    private String[] readKeysFromMappings() {
        String[] keys = null;
        if (mappings != null && !mappings.isEmpty()) {
            keys = MapUtils.keysToArray(mappings);
        } else {
            log.info("No data.");
        }
        return keys;
    }

    public void setKeysOrder(String[] keysOrder) {
        this.keysOrder = keysOrder;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }

    public void setMappings(Map<String, String> mappings) {
        this.mappings = mappings;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each key becomes a header through the mappings, and a key missing from a non-null mapping
     * gives null. The array is cached, so later changes to the mappings are not reflected.
     */
    public String[] getHeaders() {
        if (headers == null) {
            String[] keys = getKeysOrder();
            headers = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                String header = getHeader(key);
                headers[i] = header;
            }
        }
        return headers;
    }

    private String getHeader(String key) {
        if (mappings != null) {
            return mappings.get(key);
        }
        return key;
    }

    public Map<String, ValueReader> getValueReaders() {
        return this.valueReaders;
    }

    public void setValueReaders(Map<String, ValueReader> valueReaders) {
        this.valueReaders = valueReaders;
    }

    /**
     * Despite its name, this registers a value reader for the key and replaces any earlier one.
     */
    public void setValueWriter(String key, ValueReader valueReader) {
        this.valueReaders.put(key, valueReader);
    }

    public String[] getOptionalColumns() {
        return optionalColumns;
    }

    public void setOptionalColumns(String[] optionalColumns) {
        this.optionalColumns = optionalColumns;
    }

    public boolean shouldValidateColumns() {
        return shouldValidateColumns;
    }

    public List<String> getColumnsToImport() {
        return columnsToImport;
    }

}
