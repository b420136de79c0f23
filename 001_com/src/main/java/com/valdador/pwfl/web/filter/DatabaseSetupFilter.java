/*
 * Forces initial database setup while the application runs on an embedded database. Until the
 * "embedded_db_setup_completed" property exists, the filter forwards every request to
 * "/DatabaseConfig.do". Otherwise it continues down the chain. The nested controller ends that
 * state: the embedded endpoint just stores the property. The standalone endpoint first tests the
 * posted connection, writes it into the file-based database properties, stores the property and
 * requests an asynchronous restart when the platform supports one.
 */
package com.valdador.pwfl.web.filter;

import com.google.common.base.Preconditions;
import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.database.strategy.file.FileBasedDatabaseProperties;
import com.valdador.pwfl.config.properties.PropertiesStore;
import com.valdador.pwfl.core.RestartService;
import com.valdador.pwfl.database.support.DatabaseTester;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public class DatabaseSetupFilter implements Filter {

    /**
     * Key whose mere presence in PropertiesStore marks setup as done; its value is not read.
     */
    private static final String SETUP_COMPLETED = "embedded_db_setup_completed";

    /**
     * Looked up from the Spring context on the first request and reused afterwards.
     */
    private PropertiesStore propertiesStore;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (propertiesStore == null) {
            propertiesStore = SpringContext.getBean(PropertiesStore.class);
        }
        // Both conditions are needed: with no embedded database, or once the key exists, requests
        // are no longer redirected.
        if (PlusWorkflowListener.embeddedDatabase.isPresent() && !propertiesStore.contains(SETUP_COMPLETED)) {
            request.getRequestDispatcher("/DatabaseConfig.do").forward(request, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Controller
    @RequestMapping(value = "init/database", method = RequestMethod.POST)
    @AllArgsConstructor(onConstructor_ = @Autowired)
    public static class InitDatabaseController {

        private final Config config;
        private final RestartService restartService;
        private final PropertiesStore propertiesStore;

        @RequestMapping("embedded")
        @ResponseBody
        public void useEmbedded() {
            // Stores the flag without checking that an embedded database is active or that setup
            // is still pending.
            markSetupCompleted();
        }

        @RequestMapping("standalone")
        @ResponseBody
        public DatabaseValidation useStandalone(@RequestBody DatabaseConfig.Connection connection) {
            // Both checks throw IllegalStateException, so the connection can only be switched from
            // the embedded database once, before setup is marked done.
            Preconditions.checkState(PlusWorkflowListener.embeddedDatabase.isPresent());
            Preconditions.checkState(!propertiesStore.contains(SETUP_COMPLETED));
            // A failed connection test returns success false and leaves the configuration and flag
            // unchanged.
            if (!DatabaseTester.testDatabaseConnection(connection)) {
                return DatabaseValidation.invalid();
            }
            DatabaseProperties properties = config.getDatabaseProperties();
            // Only file-based database properties can be rewritten; any other implementation makes
            // the call throw IllegalStateException.
            Preconditions.checkState(properties instanceof FileBasedDatabaseProperties);
            FileBasedDatabaseProperties fileBasedDatabaseProperties = (FileBasedDatabaseProperties) properties;
            fileBasedDatabaseProperties.updateConfig(config -> config.withConnection(connection));
            // Marked complete only after the new connection is written, so a failed update leaves
            // the filter still forwarding to setup.
            markSetupCompleted();
            if (restartService.isRestartSupported()) {
                restartService.restartAsync();
                return DatabaseValidation.restarting();
            }
            return DatabaseValidation.notRestarting();
        }

        private void markSetupCompleted() {
            propertiesStore.set(SETUP_COMPLETED, Boolean.TRUE.toString());
        }
    }

    @Value
    public static class DatabaseValidation {

        public static DatabaseValidation invalid() {
            return new DatabaseValidation(false, false);
        }

        public static DatabaseValidation restarting() {
            return new DatabaseValidation(true, true);
        }

        public static DatabaseValidation notRestarting() {
            return new DatabaseValidation(true, false);
        }

        boolean success;
        boolean restarting;
    }
}
