/*
 * Builds and attaches a request-intercepting valve that answers while the web application is still
 * starting or the system is not yet configured. attach gets the shared Templates for the servlet
 * context, builds the proxy and attaches it, and returns whatever registration the attach call
 * yields. While the predicate holds, the resource paths are served, GET requests get the
 * maintenance page with status 503 and a localized message, and all other requests get a bare 503.
 */
package com.valdador.pwfl.webapp.maintenance;

import com.talrarex.util.PlusWorkflow;
import com.valdador.pwfl.translation.PropertiesTranslator;
import com.valdador.pwfl.webapp.tomcat.proxy.ProxyRegistration;
import com.valdador.pwfl.webapp.tomcat.proxy.ProxyValve;
import com.valdador.pwfl.webapp.tomcat.proxy.RequestContext;
import com.valdador.pwfl.webapp.tomcat.proxy.RequestHandler;
import com.valdador.pwfl.webapp.tomcat.proxy.RoutingContext;

import jakarta.servlet.ServletContext;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class StartupProxy {

    public static Optional<ProxyRegistration> attach(ServletContext servletContext) {
        val templates = Templates.getInstance(servletContext);
        log.debug("Attaching startup proxy");
        return proxy(templates).attach(servletContext);
    }

    private static ProxyValve.ProxyBuilder proxy(Templates templates) {
        // The /resources and /style paths are declared as resources, and any GET renders the
        // maintenance page with HTTP 503 and the status from statusSupplier.
        return ProxyValve.builder()
                .proxyIf(webApplicationIsStarting())
                .resources("/resources/**")
                .resources("/style/**")
                .GET("/**", templates.maintenancePage(), 503, statusSupplier())
                .otherwise(RequestHandler.sendStatus(503));
    }

    @NonNull
    private static Predicate<RoutingContext> webApplicationIsStarting() {
        return routingContext -> {
            // The three startup states always proxy. Any other state, for example a fully started
            // context, is still proxied while PlusWorkflow reports that the system is not
            // configured.
            switch(routingContext.appContext().getState()) {
                case INITIALIZING:
                case STARTING_PREP:
                case STARTING:
                    return true;
                default:
                    return !PlusWorkflow.isSystemConfigured();
            }
        };
    }

    @NonNull
    private static Function<RequestContext, MaintenanceStatus> statusSupplier() {
        // The resolver and translator are built once per statusSupplier call and captured by the
        // lambda, so every request reuses them. The locale comes from the request's
        // Accept-Language header.
        val localeResolver = new AcceptHeaderLocaleResolver();
        val translator = defaultTranslator();
        return requestContext -> new MaintenanceStatus(
                translator.getMessage("system_starting", localeResolver.resolveLocale(requestContext.request())));
    }

    @NonNull
    private static PropertiesTranslator defaultTranslator() {
        val translator = new PropertiesTranslator();
        translator.setBasenames("classpath:com/talrarex/i18n/messages");
        // The classpath: basename is resolved through this class's own class loader.
        translator.setResourceLoader(new DefaultResourceLoader(StartupProxy.class.getClassLoader()));
        return translator;
    }
}
