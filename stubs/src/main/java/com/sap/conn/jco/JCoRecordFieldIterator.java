/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

/** Walks the fields of a structure or of the current row of a table. */
public interface JCoRecordFieldIterator extends JCoFieldIterator {
}
