/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoDestinationManager;

/** Where the one DestinationDataProvider of the JVM is registered. */
public final class Environment {
    private static DestinationDataProvider destinationDataProvider;

    private Environment() {
    }

    /** @throws IllegalStateException when a provider is already registered */
    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("provider is null");
        }
        if (destinationDataProvider != null) {
            throw new IllegalStateException("DestinationDataProvider already registered ["
                    + destinationDataProvider.getClass().getName() + "]");
        }
        destinationDataProvider = provider;
        if (provider.supportsEvents()) {
            provider.setDestinationDataEventListener(JCoDestinationManager.eventListener());
        }
        JCoDestinationManager.eventListener().deleted(null);
    }

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return destinationDataProvider != null;
    }

    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return destinationDataProvider;
    }
}
