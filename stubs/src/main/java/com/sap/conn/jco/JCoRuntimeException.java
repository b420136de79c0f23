/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

/** Unchecked JCo error (wrong field name, wrong row, conversion). */
public class JCoRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public static final int JCO_ERROR_FIELD_NOT_FOUND = 127;
    public static final int JCO_ERROR_CONVERSION = 122;
    private final int group;

    public JCoRuntimeException(int group, String message) {
        this(group, message, null);
    }

    public JCoRuntimeException(int group, String message, Throwable cause) {
        super(message, cause);
        this.group = group;
    }

    public int getGroup() { return group; }
}
