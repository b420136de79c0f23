/*
 * Describes one sheet to import: the mapping between column keys and header texts, the key order,
 * the optional columns, whether columns are validated, an optional list of columns to import, and
 * the per-key value readers. Most settings come from a StructureMappings when one is given at
 * construction. Keys and headers are then derived from the mappings on first request and cached.
 * The input stream and path are plain holders for the code that reads the sheet.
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
    private Map<String, String> mappings;
    private String[] optionalColumns;
    private boolean shouldValidateColumns;
    private List<String> columnsToImport;

    public ImportSheetDefinition(String name) {
        this(name, null);
    }

    /**
     * With no structure mappings there are no mappings or optional columns, and column validation
     * defaults to on; otherwise all three come from the structure mappings, with the mappings
     * taken from its reverse column mappings.
     */
    public ImportSheetDefinition(String name, StructureMappings structureMappings) {
        this.name = name;
        this.mappings = structureMappings == null ? null : structureMappings.getReverseColumnMappings();
        this.setOptionalColumns(structureMappings == null ? null : structureMappings.getOptionalColumns());
        this.shouldValidateColumns = structureMappings == null ? true : structureMappings.shouldValidateColumns();
    }
    
    /**
     * Only this constructor sets the columns to import; the others leave the list null.
     */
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
     * Keys come only from the mappings, never from data; if the mappings are missing or empty and
     * no order was set, this throws CUFServiceException. The result is cached, so later
     * setMappings calls do not change it.
     */
    public String[] getKeysOrder() {
        if (this.keysOrder == null) {
            this.keysOrder = readKeysFromMappings();
            if (this.keysOrder == null) {
                throw new CUFServiceException("Can't read sheet keys");
            }
        }
        return keysOrder;
    }

    private String[] readKeysFromMappings() {
        String[] keys = null;
        if (this.mappings == null || this.mappings.isEmpty()) {
            log.debug("No data.");
        } else {
            keys = MapUtils.keysToArray(this.mappings);
        }

        return keys;
    }

    /**
     * An order set here bypasses the mappings lookup in getKeysOrder.
     */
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
     * Built once from the key order, with header i being the mapping value for key i, so a key
     * absent from the mappings gives a null header. Keys are used as their own headers only when
     * there are no mappings, which requires an order set through setKeysOrder, since getKeysOrder
     * otherwise throws.
     */
    public String[] getHeaders() {
        if (this.headers == null) {
            String[] keys = getKeysOrder();
            this.headers = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                String header = getHeader(key);
                this.headers[i] = header;
            }
        }

        return this.headers;
    }

    private String getHeader(String key) {
        if (mappings != null) {
            return mappings.get(key);
        } else {
            return key;
        }
    }

    public Map<String, ValueReader> getValueReaders() {
        return valueReaders;
    }

    public void setValueReaders(Map<String, ValueReader> valueReaders) {
        this.valueReaders = valueReaders;
    }

    /**
     * Stores a value reader, not a writer, under the key, replacing any reader already there.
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
