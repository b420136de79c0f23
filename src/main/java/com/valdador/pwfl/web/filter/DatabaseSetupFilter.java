/*
 * Servlet filter that forwards every request to the database setup page while an embedded database
 * is in use and setup has not been marked complete; otherwise requests pass through the chain. The
 * nested controller handles the setup choices. Choosing embedded only records completion. Choosing
 * standalone tests the connection, saves it into the database config, records completion and
 * restarts if the service allows it. The SETUP_COMPLETED key in PropertiesStore is the shared
 * state: once it is set, the filter stops forwarding. DatabaseValidation carries the standalone
 * outcome back to the caller.
 */
package com.valdador.pwfl.web.filter;

import com.google.common.base.Preconditions;
import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.DatabaseConfig;
import com.valdador.pwfl.config.DatabaseProperties;
import com.valdador.pwfl.config.PropertiesStore;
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

import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public class DatabaseSetupFilter implements Filter {

    /**
     * Only the presence of this key is checked; the stored value is never read here.
     */
    private static final String SETUP_COMPLETED = "embedded_db_setup_completed";

    private PropertiesStore propertiesStore;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The store is looked up from the Spring context on the first request and kept, because
        // init does nothing.
        if (propertiesStore == null) {
            propertiesStore = SpringContext.getBean(PropertiesStore.class);
        }
        // With an embedded database, requests go to the setup page until setup is completed
        if (PlusWorkflowListener.embeddedDatabase.isPresent() && !propertiesStore.contains(SETUP_COMPLETED)) {
            request.getRequestDispatcher("/DatabaseConfig.do")
                   .forward(request, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {

    }

    @Controller
    @RequiredArgsConstructor(onConstructor = @__(@Autowired))
    @RequestMapping(value = "init/database", method = RequestMethod.POST)
    public static class InitDatabaseController {

        private final Config config;

        private final RestartService restartService;

        private final PropertiesStore propertiesStore;

        @RequestMapping(value = "embedded")
        @ResponseBody
        public void useEmbedded() {
            markSetupCompleted();
        }

        @RequestMapping(value = "standalone")
        @ResponseBody
        public DatabaseValidation useStandalone(@RequestBody DatabaseConfig.Connection connection) {
            // Throws IllegalStateException if no embedded database is present or setup is already
            // complete, so the connection can be switched only once.
            Preconditions.checkState(PlusWorkflowListener.embeddedDatabase.isPresent());
            Preconditions.checkState(!propertiesStore.contains(SETUP_COMPLETED));
            // A failed connection test returns invalid (success false, restarting false) before
            // any config is changed.
            if (!DatabaseTester.testDatabaseConnection(connection)) {
                return DatabaseValidation.invalid();
            }

            DatabaseProperties properties = config.getDatabaseProperties();
            // updateConfig receives a function that returns a copy of the config with the tested
            // connection.
            properties.updateConfig(config -> config.withConnection(connection));

            // Completion is recorded before any restart, so the filter no longer forwards after
            // the restart.
            markSetupCompleted();

            if (restartService.isRestartSupported()) {
                restartService.restart();
                return DatabaseValidation.restarting();
            }
            return DatabaseValidation.notRestarting();
        }

        private void markSetupCompleted() {
            propertiesStore.set(SETUP_COMPLETED, "true");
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
