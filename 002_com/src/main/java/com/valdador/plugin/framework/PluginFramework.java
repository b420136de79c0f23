package com.valdador.plugin.framework;

public class PluginFramework {
}
