/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

/** One named field of a record and its value. */
public interface JCoField {
    String getName();
    Object getValue();
    String getString();
    /** The ABAP type of the value: CHAR, NUM, INT, BCD, DATE, STRUCTURE, TABLE, STRING … */
    String getTypeAsString();
}
