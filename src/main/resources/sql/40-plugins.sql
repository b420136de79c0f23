-- Installed plugins (com.valdador.pwfl.persistence.plugins.PluginConfigurationDAO).
CREATE TABLE IF NOT EXISTS pm_plugins (
    id             VARCHAR(255) PRIMARY KEY,
    name           VARCHAR(255),
    entryfilename  VARCHAR(255),
    pluginfilemd5  VARCHAR(64),
    pluginfilename VARCHAR(255)
);
