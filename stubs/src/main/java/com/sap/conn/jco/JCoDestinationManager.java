/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

/**
 * Gives destinations by name. Their settings come from the registered DestinationDataProvider; without
 * one, from the file "&lt;name&gt;.jcoDestination" in the working directory, as JCo does. A destination is
 * kept until its provider reports it updated or deleted.
 */
public final class JCoDestinationManager {
    private static final Map<String, JCoDestination> CACHE = new HashMap<>();

    private static final DestinationDataEventListener LISTENER = new DestinationDataEventListener() {
        @Override
        public void updated(String destinationName) {
            deleted(destinationName);
        }

        @Override
        public void deleted(String destinationName) {
            synchronized (CACHE) {
                if (destinationName == null) {
                    CACHE.clear();
                } else {
                    CACHE.remove(destinationName);
                }
            }
        }
    };

    private JCoDestinationManager() {
    }

    /** The listener that Environment hands to a provider that supports events. */
    public static DestinationDataEventListener eventListener() {
        return LISTENER;
    }

    public static JCoDestination getDestination(String destinationName) throws JCoException {
        if (destinationName == null || destinationName.isEmpty()) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                    "Destination name is empty");
        }
        synchronized (CACHE) {
            JCoDestination destination = CACHE.get(destinationName);
            if (destination == null) {
                destination = new StandInDestination(destinationName, readProperties(destinationName));
                CACHE.put(destinationName, destination);
            }
            return destination;
        }
    }

    private static Properties readProperties(String destinationName) throws JCoException {
        DestinationDataProvider provider = Environment.getDestinationDataProvider();
        Properties properties;
        if (provider != null) {
            properties = provider.getDestinationProperties(destinationName);
        } else {
            File file = new File(destinationName + ".jcoDestination");
            properties = null;
            if (file.isFile()) {
                properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                            "Cannot read " + file.getAbsolutePath() + ": " + e.getMessage());
                }
            }
        }
        if (properties == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                    "Destination " + destinationName + " does not exist");
        }
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
