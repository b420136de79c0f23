/*
 * Extends the util Configuration with the checksum and the name of a plugin's file. It is the type
 * that PluginManager saves, updates, deletes, loads and pages through with Hibernate, and the
 * no-argument constructor leaves both added fields null.
 */
package com.talrarex.database.plugin;

import com.talrarex.util.plugin.Configuration;

public class PluginConfiguration extends Configuration{

    private String pluginFileMd5;

    private String pluginFileName;
    
    public PluginConfiguration(){}

    /**
     * Passes the entry file name, id and name of the given configuration to the superclass
     * constructor, so a null configuration throws NullPointerException before any field is set.
     */
    public PluginConfiguration(Configuration configuration, String pluginFileMd5, String pluginFileName) {
        super(configuration.getEntryFileName(), configuration.getId(), configuration.getName());
        this.pluginFileMd5 = pluginFileMd5;
        this.pluginFileName = pluginFileName;
    }

    public String getPluginFileMd5() {
        return pluginFileMd5;
    }

    public String getPluginFileName() {
        return pluginFileName;
    }

    public void setPluginFileMd5(String pluginFileMd5) {
        this.pluginFileMd5 = pluginFileMd5;
    }

    public void setPluginFileName(String pluginFileName) {
        this.pluginFileName = pluginFileName;
    }

}
