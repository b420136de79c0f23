/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Hands JCo the connection settings of a destination. */
public interface DestinationDataProvider {
    String JCO_ASHOST = "jco.client.ashost";
    String JCO_SYSNR = "jco.client.sysnr";
    String JCO_CLIENT = "jco.client.client";
    String JCO_USER = "jco.client.user";
    String JCO_PASSWD = "jco.client.passwd";
    String JCO_LANG = "jco.client.lang";
    String JCO_MSHOST = "jco.client.mshost";

    /** The settings of that destination, or null when this provider does not know it. */
    Properties getDestinationProperties(String destinationName) throws DataProviderException;

    void setDestinationDataEventListener(DestinationDataEventListener eventListener);

    boolean supportsEvents();
}
