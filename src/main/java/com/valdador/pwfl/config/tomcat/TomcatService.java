/*
 * Reads the instance's name and mode from Config on each call to getTomcatInstanceParameters and
 * wraps them in an immutable TomcatInstanceParameters.
 */
package com.valdador.pwfl.config.tomcat;

import com.valdador.pwfl.config.Config;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The parameters of this server instance, from the home directory's config/plusworkflow.properties:
 * {@code server.name} and {@code server.mode} (MASTER or SLAVE; MASTER when not set).
 */
@Service
public class TomcatService {

    private final Config config;

    @Autowired
    public TomcatService(Config config) {
        this.config = config;
    }

    public TomcatInstanceParameters getTomcatInstanceParameters() {
        // The mode is trimmed and upper-cased, so ' slave ' gives SLAVE. A value that names no
        // ServerMode constant, such as backup, makes valueOf throw IllegalArgumentException.
        String mode = StringUtils.trimToNull(config.getProperty("server.mode"));
        // A missing, empty or whitespace-only name falls back to plusworkflow; a name that is set
        // is used untrimmed.
        String name = StringUtils.defaultIfBlank(config.getProperty("server.name"), "plusworkflow");
        return new TomcatInstanceParameters(name, mode == null ? ServerMode.MASTER : ServerMode.valueOf(mode.toUpperCase()));
    }

    public static class TomcatInstanceParameters {
        private final String name;
        private final ServerMode serverMode;

        public TomcatInstanceParameters(String name, ServerMode serverMode) {
            this.name = name;
            this.serverMode = serverMode;
        }

        public String getName() {
            return name;
        }

        public ServerMode getServerMode() {
            return serverMode;
        }
    }
}
