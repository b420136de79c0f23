/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

import java.util.Date;

/** A record of named fields. Without the server's metadata a field exists once something set it. */
public interface JCoRecord extends Iterable<JCoField> {
    void setValue(String name, Object value);
    /** The value set under name, or null when nothing set it. */
    Object getValue(String name);
    /** The value as text; an unset field gives "" (the initial value of a character field). */
    String getString(String name);
    /** The value of the field at this position (fields in the order they were set) as text. */
    String getString(int index);
    Date getDate(String name);
    int getInt(String name);
    JCoStructure getStructure(String name);
    JCoTable getTable(String name);
    int getFieldCount();
    JCoFieldIterator getFieldIterator();
}
