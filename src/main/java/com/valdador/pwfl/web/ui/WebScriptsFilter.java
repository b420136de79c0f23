/*
 * Serves the JavaScript groups under /resources/fragments/ through a wro4j filter. The resource
 * model, cache strategy and URI locator are taken as beans from the Spring context, and each
 * resource is preprocessed before grouping. The configuration factory turns off JMX and debug mode
 * and tolerates empty groups and missing resources.
 */
package com.valdador.pwfl.web.ui;

import com.valdador.pwfl.util.SpringContext;

import javax.servlet.annotation.WebFilter;

import javax.servlet.FilterConfig;

import ro.isdc.wro.config.jmx.WroConfiguration;
import ro.isdc.wro.http.WroFilter;
import ro.isdc.wro.manager.factory.BaseWroManagerFactory;
import ro.isdc.wro.manager.factory.WroManagerFactory;
import ro.isdc.wro.model.resource.locator.factory.SimpleUriLocatorFactory;
import ro.isdc.wro.model.resource.processor.factory.SimpleProcessorsFactory;
import ro.isdc.wro.model.resource.processor.impl.js.JSMinProcessor;
import ro.isdc.wro.model.resource.processor.impl.js.SemicolonAppenderPreProcessor;
import ro.isdc.wro.util.ObjectFactory;

@WebFilter("/resources/fragments/*")
public class WebScriptsFilter extends WroFilter {

    protected ObjectFactory<WroConfiguration> newWroConfigurationFactory(FilterConfig filterConfig) {
        return new ObjectFactory<WroConfiguration>() {
            public WroConfiguration create() {
                WroConfiguration config = new WroConfiguration();
                config.setJmxEnabled(false);
                config.setDebug(false);

                // Empty groups and missing resources are skipped rather than raised as errors.
                config.setIgnoreEmptyGroup(true);
                config.setIgnoreMissingResources(true);
                return config;
            }
        };
    }

    protected WroManagerFactory newWroManagerFactory() {
        BaseWroManagerFactory factory = new BaseWroManagerFactory();

        SimpleProcessorsFactory processorsFactory = new SimpleProcessorsFactory();
        // Preprocessors run in the order added, so JSMin minifies only after the other two have
        // run.
        processorsFactory.addPreProcessor(new TryCatchProcessor());
        processorsFactory.addPreProcessor(new SemicolonAppenderPreProcessor());
        processorsFactory.addPreProcessor(new JSMinProcessor());
        factory.setProcessorsFactory(processorsFactory);

        // These SpringContext lookups require the Spring context to be started by the time this
        // factory is built.
        factory.setCacheStrategy(SpringContext.getBean(WebScriptsCache.class));

        SimpleUriLocatorFactory locatorFactory = new SimpleUriLocatorFactory();
        locatorFactory.addLocator(SpringContext.getBean(UrlUriLocator.class));
        factory.setUriLocatorFactory(locatorFactory);

        factory.setModelFactory(SpringContext.getBean(WebScriptsRegistry.class));

        factory.setGroupExtractor(new DebugAwareGroupExtractor());

        return factory;
    }
}
