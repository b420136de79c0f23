/*
 * Describes one sheet to export: its rows of key-value data, the column key order, the header
 * texts and the per-column value writers. Key order and headers are computed on first request and
 * cached, with headers taken from the mappings when mappings are present. The writers map is
 * shared with the Excel writer, which fills it with the writers it resolves.
 */
package com.valdador.cuf.io.office.model;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.writer.ValueWriter;
import com.valdador.cuf.util.collection.map.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class ExportSheetDefinition extends SheetDefinition {

    /**
     * Chooses which source getKeysOrder tries first.
     */
    public static enum KeysSource {DATA, MAPPING}

    private static final Logger log = LoggerFactory.getLogger(ExportSheetDefinition.class);

    private String[] keysOrder;
    private KeysSource keysSource = KeysSource.DATA;
    private Map<String, ValueWriter> valueWriters = new HashMap<>();
    private Map<String, String> mappings;

    public ExportSheetDefinition(String name, List<Map<String, Object>> data) {
        super(name, data);
    }

    public void setKeysSource(KeysSource keysSource) {
        // Spring's Assert rejects null with IllegalArgumentException.
        Assert.notNull(keysSource);
        this.keysSource = keysSource;
    }

    /**
     * Once computed, the order is cached, so later setData or setMappings calls do not change it.
     * The preferred source is tried first, then data, then mappings; with MAPPING preferred but no
     * mappings, for example, the keys of the first data row are used. If both sources are empty,
     * it throws CUFServiceException.
     */
    public String[] getKeysOrder() {
        if (this.keysOrder != null) {
            return keysOrder;
        } else {
            if (this.keysSource == KeysSource.DATA) {
                this.keysOrder = readKeysFromData();
            } else if (this.keysSource == KeysSource.MAPPING) {
                this.keysOrder = readKeysFromMappings();
            }
            if (this.keysOrder == null) {
                this.keysOrder = readKeysFromData();
                if (this.keysOrder == null) {
                    this.keysOrder = readKeysFromMappings();
                    if (this.keysOrder == null) {
                        throw new CUFServiceException("Can't read sheet keys");
                    }
                }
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
     * Keys come only from the first row, so a key that appears only in later rows gets no column.
     */
    private String[] readKeysFromData() {
        String[] keys = null;
        if (this.data.isEmpty()) {
            log.debug("No data.");
        } else {
            keys = MapUtils.keysToArray(this.data.get(0));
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

    /**
     * New values are wrapped as cell values without a position; a key order and headers that are
     * already cached are left as they are.
     */
    public void setData(List<Map<String, Object>> data) {
        this.data = convertObjectToCell(data);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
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

    public Map<String, ValueWriter> getValueWriters() {
        return valueWriters;
    }

    public void setValueWriters(Map<String, ValueWriter> valueWriters) {
        this.valueWriters = valueWriters;
    }

    /**
     * Adds or replaces the writer for one column key in the current map.
     */
    public void setValueWriter(String key, ValueWriter valueWriter) {
        this.valueWriters.put(key, valueWriter);
    }

}
