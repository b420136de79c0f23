/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

import java.util.Properties;

import com.sap.conn.jco.ext.DestinationDataProvider;

/** A destination built from its settings; it checks them where JCo would log on. */
final class StandInDestination implements JCoDestination {
    private final String name;
    private final Properties properties;

    StandInDestination(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public String getDestinationName() {
        return name;
    }

    @Override
    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(properties);
        copy.remove(DestinationDataProvider.JCO_PASSWD);
        return copy;
    }

    @Override
    public JCoRepository getRepository() throws JCoException {
        checkLogon();
        return functionName -> {
            if (functionName == null || functionName.isEmpty()) {
                throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, "FU_NOT_FOUND",
                        "Function name is empty");
            }
            return new StandInFunction(functionName);
        };
    }

    @Override
    public void ping() throws JCoException {
        checkLogon();
    }

    /** The settings a logon needs: an application server (or message server), a client and a user. */
    void checkLogon() throws JCoException {
        String host = properties.getProperty(DestinationDataProvider.JCO_ASHOST);
        if (host == null || host.trim().isEmpty()) {
            host = properties.getProperty(DestinationDataProvider.JCO_MSHOST);
        }
        for (String[] required : new String[][] { { "host", host },
                { DestinationDataProvider.JCO_CLIENT, properties.getProperty(DestinationDataProvider.JCO_CLIENT) },
                { DestinationDataProvider.JCO_USER, properties.getProperty(DestinationDataProvider.JCO_USER) } }) {
            if (required[1] == null || required[1].trim().isEmpty()) {
                throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                        "Destination " + name + ": " + required[0] + " is not set");
            }
        }
    }

    @Override
    public String toString() {
        return "JCoDestination[" + name + "]";
    }
}
