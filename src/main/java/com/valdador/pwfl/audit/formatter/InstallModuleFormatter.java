/*
 * Formats an audit event about a plugin module. The plugin id is always shown, and when
 * PluginConfigurationDAO finds a configuration for it, the plugin's name and file name follow. Any
 * exception is logged and an empty map is returned instead.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.database.plugin.PluginConfiguration;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.persistence.plugins.PluginConfigurationDAO;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class InstallModuleFormatter extends Formatter{
	
    public static Logger log = Logger.getLogger(InstallModuleFormatter.class);
    
    private final String pluginIdKey = "pluginId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        try{
            String pluginId = eventParams.get(pluginIdKey);

            PluginConfiguration pluginConfiguration = PluginConfigurationDAO.getPlugin(pluginId);

            // The id is put before the lookup result is checked, so a plugin with no configuration
            // still appears by id, only without the name and file entries.
            linkedHashMap.put(AuditParamsNames.MODULE_ID.toString(), pluginId);
            
            if(pluginConfiguration != null) {
            	linkedHashMap.put(AuditParamsNames.MODULE_NAME.toString(), pluginConfiguration.getName());
            	linkedHashMap.put(AuditParamsNames.MODULE_FILE_NAME.toString(), pluginConfiguration.getPluginFileName());
            }
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            return new LinkedHashMap<String, String>();
        }
        return linkedHashMap;
    }
}
