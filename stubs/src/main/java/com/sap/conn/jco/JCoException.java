/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

/** Checked JCo error, with the group and key that identify its cause. */
public class JCoException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int JCO_ERROR_CONFIGURATION = 121;
    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_FUNCTION_NOT_FOUND = 123;
    public static final int JCO_ERROR_ILLEGAL_TID = 125;

    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public JCoException(int group, String message) {
        this(group, null, message);
    }

    public int getGroup() { return group; }

    public String getKey() { return key; }

    @Override
    public String toString() {
        return getClass().getName() + ": (" + group + ") " + (key != null ? key + ": " : "") + getMessage();
    }
}
