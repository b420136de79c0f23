/*
 * Starts and stops the web application around Spring's context loader and forwards HTTP session
 * events to SessionManager. Startup runs in a fixed order: logging, upgrade check, Shark
 * configuration, Spring context, PlusWorkflow configuration, then system operations. Shutdown
 * closes PlusWorkflow, the Spring context and logging, in that order.
 */
package com.talrarex.listener;

import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.upgrade.PlusWorkflowUpgrader;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.enhydra.shark.Shark;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.Log4jWebConfigurer;

public class PlusWorkflowListener extends org.springframework.web.context.ContextLoaderListener implements HttpSessionListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {

        try {
            // Logging is set up first so that the steps after it can log.
            Log4jWebConfigurer.initLogging(event.getServletContext());

            PlusWorkflowUpgrader pwu = new PlusWorkflowUpgrader();
            pwu.checkUpgradeComplete();

            String sharkConfPath = event.getServletContext().getInitParameter("Shark_Conf");
            File sharkConf = new File(sharkConfPath);
            // A relative Shark_Conf value is resolved against the web application root through
            // getRealPath.
            if (!sharkConf.isAbsolute())
                sharkConf = new File(event.getServletContext().getRealPath("/" + sharkConfPath));
            Shark.configure(sharkConf);

            // The Spring context is created only after Shark is configured and before PlusWorkflow
            // is configured.
            this.initWebApplicationContext(event.getServletContext());

            PlusWorkflow.configure(event.getServletContext());

            pwu.executeSystemOperations();

        } catch (RuntimeException e) {
            LoggerFactory.getLogger(getClass()).error("", e);
            throw e;
        } catch (Error e) {

            LoggerFactory.getLogger(getClass()).error("", e);
            throw e;
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {

        PlusWorkflow.shutdown();
        // The Spring context is closed after PlusWorkflow shuts down, and logging is shut down
        // last so messages during shutdown are still written.
        super.contextDestroyed(event);
        Log4jWebConfigurer.shutdownLogging(event.getServletContext());
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        SessionManager.onCreate(event);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        SessionManager.onDestroy(event);
    }

}
