/*
 * Describes a sheet to export: rows of key-to-value maps held as cell values by the parent class,
 * the column keys and their order, optional key-to-header mappings, and per-key value writers.
 * Column keys are worked out on first request, from the first data row or from the mappings
 * depending on the chosen source. Headers are derived from those keys through the mappings. Both
 * results are cached, so changing mappings, data or key source after headers were first read
 * leaves them as they were.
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

    public enum KeysSource {
        DATA,
        MAPPING;
    }

    private static final Logger log = LoggerFactory.getLogger(ExportSheetDefinition.class);

    private String[] keysOrder;
    /**
     * Defaults to DATA and only decides which source getKeysOrder tries first.
     */
    private KeysSource keysSource = KeysSource.DATA;

    private Map<String, ValueWriter> valueWriters = new HashMap<>();

    /**
     * Maps each column key to its header text; once set, every header is looked up here instead of
     * using the key.
     */
    private Map<String, String> mappings;

    /**
     * Constructor.
     *
     * @param name SheetDefinition name
     * @param data SheetDefinition data list
     */
    public ExportSheetDefinition(String name, List<Map<String, Object>> data) {
        super(name, data);
    }

    public void setKeysSource(KeysSource keysSource) {
        Assert.notNull(keysSource, "[Assertion failed] - this argument is required; it must not be null");
        this.keysSource = keysSource;
    }

    /**
     * Tries the chosen source, then data, then mappings. For example, with MAPPING chosen but no
     * mappings, the keys come from the first data row, and the method throws only when both
     * sources are empty.
     */
    public String[] getKeysOrder() {
        if (keysOrder != null) {
            return keysOrder;
        }
        if (keysSource == KeysSource.DATA) {
            keysOrder = readKeysFromData();
        } else if (keysSource == KeysSource.MAPPING) {
            keysOrder = readKeysFromMappings();
        }
        if (keysOrder == null) {
            keysOrder = readKeysFromData();
            if (keysOrder == null) {
                keysOrder = readKeysFromMappings();
                if (keysOrder == null) {
                    throw new CUFServiceException("Can't read sheet keys");
                }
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

    private String[] readKeysFromData() {
        String[] keys = null;
        // An empty list yields null so that getKeysOrder can fall back to the mappings.
        if (data.isEmpty()) {
            log.info("No data.");
        } else {
            keys = MapUtils.keysToArray(data.get(0));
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

    public void setData(List<Map<String, Object>> data) {
        this.data = convertObjectToCell(data);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When mappings are set, a key with no entry gets a null header rather than the key itself.
     */
    @Override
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

    public Map<String, ValueWriter> getValueWriters() {
        return valueWriters;
    }

    public void setValueWriters(Map<String, ValueWriter> valueWriters) {
        this.valueWriters = valueWriters;
    }

    public void setValueWriter(String key, ValueWriter valueWriter) {
        this.valueWriters.put(key, valueWriter);
    }
}
