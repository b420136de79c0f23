/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record whose fields are those that were set (no metadata from a server). Structures and tables
 * named by getStructure/getTable are made empty on first use, as the metadata would give them.
 */
abstract class StandInRecord implements JCoRecord {

    /** The fields that reads and writes address now (of a table: of its current row). */
    protected abstract Map<String, Object> fields();

    /** Fields for writing; a table with no rows has none and says so. */
    protected Map<String, Object> writableFields() {
        return fields();
    }

    @Override
    public void setValue(String name, Object value) {
        if (name == null) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND, "Field name is null");
        }
        writableFields().put(name, value);
    }

    @Override
    public Object getValue(String name) {
        // A name that nothing set gives null here, whereas real JCo takes the fields from the
        // server's metadata and throws JCoRuntimeException for a name that is not among them.
        return fields().get(name);
    }

    @Override
    public String getString(String name) {
        Object value = getValue(name);
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }

    @Override
    public String getString(int index) {
        if (index < 0 || index >= fields().size()) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND, "No field at index " + index);
        }
        // The index follows the order in which the fields were set, whereas real JCo numbers the
        // fields in their metadata order.
        return getString(new ArrayList<String>(fields().keySet()).get(index));
    }

    @Override
    public Date getDate(String name) {
        Object value = getValue(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || text.matches("0+")) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.contains("-") ? "yyyy-MM-dd" : "yyyyMMdd").parse(text);
        } catch (ParseException e) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION,
                    "Cannot convert value " + text + " of field " + name + " to a date", e);
        }
    }

    @Override
    public int getInt(String name) {
        Object value = getValue(name);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value.toString().trim();
        try {
            return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
        } catch (NumberFormatException e) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION,
                    "Cannot convert value " + text + " of field " + name + " to an int", e);
        }
    }

    @Override
    public JCoStructure getStructure(String name) {
        Object value = getValue(name);
        // Any unset name gets a new empty structure stored under it, so a misspelt name silently
        // yields a fresh structure, whereas real JCo throws JCoRuntimeException for a name outside
        // the metadata.
        if (value == null) {
            value = new Structure();
            writableFields().put(name, value);
        }
        if (!(value instanceof JCoStructure)) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "Field " + name + " is not a structure");
        }
        return (JCoStructure) value;
    }

    @Override
    public JCoTable getTable(String name) {
        Object value = getValue(name);
        // Any unset name gets a new empty table here too, instead of the exception real JCo throws
        // for a name outside the metadata.
        if (value == null) {
            value = new Table();
            writableFields().put(name, value);
        }
        if (!(value instanceof JCoTable)) {
            throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "Field " + name + " is not a table");
        }
        return (JCoTable) value;
    }

    @Override
    public int getFieldCount() {
        return fields().size();
    }

    @Override
    public JCoFieldIterator getFieldIterator() {
        return fieldIterator();
    }

    protected Iter fieldIterator() {
        List<JCoField> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : fields().entrySet()) {
            list.add(new Field(e.getKey(), e.getValue()));
        }
        return new Iter(list.iterator());
    }

    @Override
    public Iterator<JCoField> iterator() {
        return fieldIterator().it;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + fields();
    }

    static final class Iter implements JCoRecordFieldIterator {
        private final Iterator<JCoField> it;

        Iter(Iterator<JCoField> it) {
            this.it = it;
        }

        @Override
        public boolean hasNextField() {
            return it.hasNext();
        }

        @Override
        public JCoField nextField() {
            return it.next();
        }
    }

    static final class Field implements JCoField {
        private final String name;
        private final Object value;

        Field(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String getName() { return name; }

        @Override
        public Object getValue() { return value; }

        @Override
        public String getString() {
            return value == null ? "" : value.toString();
        }

        @Override
        public String getTypeAsString() {
            // The type is guessed from the Java class of the value, so a String always reports
            // CHAR, whereas real JCo reports the declared type from the metadata, such as NUM or
            // STRING.
            if (value instanceof JCoTable) return "TABLE";
            if (value instanceof JCoStructure) return "STRUCTURE";
            if (value instanceof Date) return "DATE";
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) return "INT";
            if (value instanceof Long) return "INT8";
            if (value instanceof BigDecimal) return "BCD";
            if (value instanceof Double || value instanceof Float) return "FLOAT";
            if (value instanceof byte[]) return "BYTE";
            return "CHAR";
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }

    static class ParameterList extends StandInRecord implements JCoParameterList {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        protected Map<String, Object> fields() {
            return values;
        }
    }

    static final class Structure extends StandInRecord implements JCoStructure {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        protected Map<String, Object> fields() {
            return values;
        }

        @Override
        public JCoRecordFieldIterator getRecordFieldIterator() {
            return fieldIterator();
        }
    }

    static final class Table extends StandInRecord implements JCoTable {
        private final List<Map<String, Object>> rows = new ArrayList<>();
        private int row = -1;

        @Override
        protected Map<String, Object> fields() {
            return row < 0 ? new LinkedHashMap<>() : rows.get(row);
        }

        @Override
        protected Map<String, Object> writableFields() {
            if (row < 0) {
                throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND,
                        "Table is empty: append a row before setting a value");
            }
            return rows.get(row);
        }

        @Override
        public int getNumRows() { return rows.size(); }

        @Override
        public int getRow() { return row; }

        @Override
        public void setRow(int row) {
            if (row < 0 || row >= rows.size()) {
                throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND,
                        "Row " + row + " is out of range [0, " + rows.size() + ")");
            }
            this.row = row;
        }

        @Override
        public void appendRow() {
            rows.add(new LinkedHashMap<>());
            row = rows.size() - 1;
        }

        @Override
        public void firstRow() {
            row = rows.isEmpty() ? -1 : 0;
        }

        @Override
        public boolean nextRow() {
            if (row + 1 < rows.size()) {
                row++;
                return true;
            }
            return false;
        }

        @Override
        public void deleteAllRows() {
            rows.clear();
            row = -1;
        }

        @Override
        public boolean isEmpty() { return rows.isEmpty(); }

        @Override
        public JCoRecordFieldIterator getRecordFieldIterator() {
            return fieldIterator();
        }

        @Override
        public String toString() {
            return "Table" + rows;
        }
    }
}
