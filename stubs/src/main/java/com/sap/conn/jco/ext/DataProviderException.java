/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoRuntimeException;

/** Thrown by a provider that cannot give the settings it was asked for. */
public class DataProviderException extends JCoRuntimeException {
    private static final long serialVersionUID = 1L;

    public enum Reason { INTERNAL_ERROR, INVALID_CONFIGURATION, CONNECTION_ERROR }

    private final Reason reason;

    public DataProviderException(Reason reason, String message, Throwable cause) {
        super(reason == Reason.INVALID_CONFIGURATION ? 121 : 106, message, cause);
        this.reason = reason;
    }

    public DataProviderException(Reason reason, Throwable cause) {
        this(reason, cause == null ? String.valueOf(reason) : cause.toString(), cause);
    }

    public Reason getReason() { return reason; }
}
