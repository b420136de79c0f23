// Stand-in for the Shark workflow engine's CallbackUtilities (the engine is served by no registry).
package org.enhydra.shark.api.internal.working;

import java.util.Properties;

/** Stand-in for the Shark workflow engine's CallbackUtilities. What the engine hands to its pluggable parts (transaction factories, assignment manager): its properties and its log */
public interface CallbackUtilities {
    String getProperty(String key);
    String getProperty(String key, String defaultValue);
    Properties getProperties();
    void info(String msg);
    void debug(String msg);
    void error(String msg, Throwable t);
}
