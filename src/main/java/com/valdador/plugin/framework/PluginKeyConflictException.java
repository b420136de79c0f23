package com.valdador.plugin.framework;

/**
 * Thrown when a plugin's key is already taken by another installed plugin.
 */
public class PluginKeyConflictException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String conflictKey;

    public PluginKeyConflictException(String key, String conflictKey) {
        super("Plugin key " + key + " conflicts with " + conflictKey);
        this.key = key;
        this.conflictKey = conflictKey;
    }

    public String getKey() {
        return key;
    }

    public String getConflictKey() {
        return conflictKey;
    }
}
