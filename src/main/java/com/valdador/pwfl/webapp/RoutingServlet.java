/*
 * Fronts a Struts 1 ActionServlet and a Spring DispatcherServlet with one jakarta servlet. init
 * gives each child only its own prefixed init parameters. service sends a request to Spring when a
 * Spring handler mapping matches it, else to Struts when a Struts action exists for its path, else
 * to Spring. The Struts child casts jakarta objects to javax ones and can merge extra actions from
 * a second config file.
 */
package com.valdador.pwfl.webapp;

import static com.google.common.base.Preconditions.checkState;
import static java.util.Objects.requireNonNull;

import com.google.common.collect.Iterators;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ActionConfig;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.config.ModuleConfigFactory;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.ServletRequestPathUtils;

@Slf4j
public class RoutingServlet extends HttpServlet {
	private static final String SPRING_CONFIGURATION_PREFIX = "spring.";
	private static final String STRUTS_CONFIGURATION_PREFIX = "struts.";

	private final StrutsActionServlet strutsServlet = new StrutsActionServlet();
	private final DispatcherServlet springMvcServlet = new DispatcherServlet();

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Struts is initialized first, then Spring; both must be initialized before service runs,
		// since routing asks the dispatcher's handler mappings.
		strutsServlet.init(new PrefixedServletConfig(STRUTS_CONFIGURATION_PREFIX, config));
		springMvcServlet.init(new PrefixedServletConfig(SPRING_CONFIGURATION_PREFIX, config));
		super.init(config);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (springActionMappingFound(req)) {
			springMvcServlet.service(req, resp);
			return;
		}

		if (strutsServlet.actionMappingExists(req)) {
			strutsServlet.service(req, resp);
			return;
		}

		springMvcServlet.service(req, resp);
	}

	@SneakyThrows
	private boolean springActionMappingFound(HttpServletRequest req) {
		// The path is parsed and cached first because handler mappings read it from the request;
		// getHandlerMappings is null until the dispatcher is initialized.
		ServletRequestPathUtils.parseAndCache(req);
		for (HandlerMapping mapping : requireNonNull(springMvcServlet.getHandlerMappings())) {
			HandlerExecutionChain handler = mapping.getHandler(req);
			if (handler != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exposes only init parameters starting with prefix, with the prefix removed: under "struts.",
	 * "struts.config" is seen as "config" and "spring.x" is not seen at all.
	 */
	@RequiredArgsConstructor
	private static class PrefixedServletConfig implements ServletConfig {
		final String prefix;
		final ServletConfig servletConfig;

		@Override
		public String getServletName() {
			return servletConfig.getServletName();
		}

		@Override
		public ServletContext getServletContext() {
			return servletConfig.getServletContext();
		}

		@Override
		public String getInitParameter(String name) {
			return servletConfig.getInitParameter(prefix + name);
		}

		@Override
		public Enumeration<String> getInitParameterNames() {
			return Iterators.asEnumeration(
					Iterators.transform(
							Iterators.filter(servletConfig.getInitParameterNames().asIterator(), name -> name.startsWith(prefix)),
							name -> StringUtils.removeStart(name, prefix)));
		}
	}

	static private class StrutsActionServlet extends ActionServlet {
		public void init(ServletConfig config) throws ServletException {
			try {
				// The cast requires the container's config to also implement the javax interface;
				// a javax ServletException is rewrapped as a jakarta one.
				super.init((javax.servlet.ServletConfig) config);
			} catch (javax.servlet.ServletException e) {
				throw new ServletException(e);
			}
		}

		boolean actionMappingExists(HttpServletRequest req) {
			// The action name is the application path up to its last dot: "/WelcomePage.do" gives
			// "/WelcomePage"; a path with no dot is used whole.
			String appPath = ServletRequestPathUtils.parseAndCache(req).pathWithinApplication().value();
			String actionName = StringUtils.substringBeforeLast(appPath, ".");
			ModuleConfig moduleConfig = getModuleConfig((javax.servlet.http.HttpServletRequest) req);

			return moduleConfig.findActionConfig(actionName) != null;
		}

		@Override
		@SneakyThrows
		protected ModuleConfig initModuleConfig(String prefix, String paths) {
			// Only the default module, whose prefix is blank, is supported; any other fails with
			// IllegalStateException.
			checkState(prefix.isBlank());

			ModuleConfig rootConfig = super.initModuleConfig(prefix, paths);
			// Read through the prefixed config, so the real init parameter is
			// struts.config-extra-actions; when it is absent, root is returned unchanged.
			String extraActionsLocation = getServletConfig().getInitParameter("config-extra-actions");
			if (extraActionsLocation == null) {
				return rootConfig;
			}

			return mergeConfig(rootConfig, extraActionsLocation);
		}

		@SneakyThrows
		private ModuleConfig mergeConfig(ModuleConfig rootConfig, String extraActionsLocation) {
			ModuleConfigFactory factoryObject = ModuleConfigFactory.createFactory();
			ModuleConfig config = factoryObject.createModuleConfig(rootConfig.getPrefix());
			// A location with no matching resource leaves root unchanged.
			URL configURL = getServletContext().getResource(extraActionsLocation);

			if (configURL == null) {
				return rootConfig;
			}

			try (InputStream stream = configURL.openStream()) {
				configDigester.push(config);
				configDigester.parse(stream);
			}

			if (config.findActionConfigs().length > 0) {
				log.warn(
						"Deprecation notice: found {} client struts-action in {} - in 4.3 client struts actions will no longer be supported",
						config.findActionConfigs().length, extraActionsLocation);
				for (ActionConfig actionConfig : config.findActionConfigs()) {
					// Actions whose path already exists in root are skipped, so root definitions
					// win; root is extended in place and returned.
					if (rootConfig.findActionConfig(actionConfig.getPath()) == null) {
						log.debug("Registering extra struts action under {}.do", actionConfig.getPath());
						rootConfig.addActionConfig(actionConfig);
					}
				}
			}
			return rootConfig;
		}

		public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			try {
				super.service((javax.servlet.http.HttpServletRequest) req, (javax.servlet.http.HttpServletResponse) res);
			} catch (javax.servlet.ServletException e) {
				throw new ServletException(e);
			}
		}
	}
}
