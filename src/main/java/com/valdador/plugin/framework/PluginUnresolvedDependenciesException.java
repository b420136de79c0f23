package com.valdador.plugin.framework;

/**
 * Thrown when a plugin needs plugins that are not installed or not started.
 */
public class PluginUnresolvedDependenciesException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PluginUnresolvedDependenciesException(String message) {
        super(message);
    }
}
