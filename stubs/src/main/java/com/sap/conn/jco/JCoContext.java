/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Marks a destination stateful between begin and end (one logical unit of work). */
public final class JCoContext {
    private static final Set<JCoDestination> STATEFUL = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));

    private JCoContext() {
    }

    public static void begin(JCoDestination destination) {
        STATEFUL.add(destination);
    }

    public static void end(JCoDestination destination) throws JCoException {
        STATEFUL.remove(destination);
    }

    public static boolean isStateful(JCoDestination destination) {
        return STATEFUL.contains(destination);
    }
}
