/*
 * Reports whether features that depend on the plugin registered under PWE_PLUGIN_KEY can be
 * offered. All three public checks return the same answer.
 */
package com.talrarex.util.bpmn;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.util.SpringContext;

import org.apache.log4j.Logger;

public class BPMNController {
    
    public static Logger log = Logger.getLogger(BPMNController.class);

    private static final String PWE_PLUGIN_KEY = "com.valdador.plugin-pwe";
    
    public static boolean isCurrentActivityMapAvailable(){
        return isPlusWorkflowEditorInstalled();
    }
    
    public static boolean isProcessSimulationAvailable(){
        return isPlusWorkflowEditorInstalled();
    }
    
    public static boolean isProcessPreviewAvailable(){
        return isPlusWorkflowEditorInstalled();
    }
    
    /**
     * Looks up the plugin framework bean on every call, so a change in the plugin's state shows on
     * the next call. A missing plugin and an inactive one both give false.
     */
    private static boolean isPlusWorkflowEditorInstalled(){
        PluginFramework pluginFramework = SpringContext.getBean(PluginFramework.class);
        Plugin plugin = pluginFramework.getPlugin(PWE_PLUGIN_KEY);
        return plugin != null && plugin.isActive();
    }
}
