/*
 * Keeps one precompiled JTE template engine per servlet context, stored as a context attribute,
 * and hands out maintenance pages bound to that engine and to the context path.
 */
package com.valdador.pwfl.webapp.maintenance;

import gg.jte.ContentType;
import gg.jte.TemplateEngine;

import jakarta.servlet.ServletContext;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
public class Templates {

    private static final String JTE_TEMPLATES_ATTRIBUTE_NAME = "JTE_TEMPLATES_ENGINE";

    private final ServletContext servletContext;
    private final TemplateEngine templateEngine;

    public static Templates getInstance(ServletContext servletContext) {
        val templates = servletContext.getAttribute(JTE_TEMPLATES_ATTRIBUTE_NAME);
        // When nothing is stored yet, a new instance is created and stored under the attribute,
        // and later calls receive the stored instance.
        if(templates == null) {
            synchronized (Templates.class) {
                val newTemplates = new Templates(servletContext);
                servletContext.setAttribute(JTE_TEMPLATES_ATTRIBUTE_NAME, newTemplates);
                return newTemplates;
            }
        }
        else {
            return (Templates) templates;
        }
    }

    private Templates(ServletContext servletContext) {
        this.servletContext = servletContext;
        // A null class directory with a class loader makes JTE load templates compiled ahead of
        // time from that loader, rendering HTML.
        this.templateEngine = TemplateEngine.createPrecompiled(null, ContentType.Html, getClass().getClassLoader());
    }

    public MaintenancePage maintenancePage() {
        // Each call builds a new page object that shares the single engine.
        return new MaintenancePage(templateEngine, servletContext.getContextPath());
    }
}
