package com.valdador.pwfl.core;

/**
 * A hook that runs once when the program has started (after PlusWorkflow.configure). Beans that
 * implement it are called through {@link com.valdador.pwfl.hook.HookRegistry}.
 */
public interface PlusworkflowStartupHook {

    void startup();
}
