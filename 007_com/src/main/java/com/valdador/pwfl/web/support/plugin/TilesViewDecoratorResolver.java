/*
 * Picks the Tiles decorator for a request; it is registered as the Spring bean decoratorResolver.
 * The decorator request parameter names a Tiles definition. The value none, or an Ajax request
 * without the parameter, gives no decorator. A missing parameter otherwise means the system
 * definition.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.plugin.framework.web.support.decorator.ViewDecoratorResolver;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.tiles.ComponentDefinition;
import org.apache.struts.tiles.DefinitionsUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value="decoratorResolver")
public class TilesViewDecoratorResolver implements ViewDecoratorResolver {

	public static final String DECORATOR_PARAMETER_NAME = "decorator";
	
	public static final String DEFAULT_DECORATOR_NAME = "system";
	
	public static final String NONE_DECORATOR_NAME = "none";
	
	private final Logger logger = Logger.getLogger(getClass());
	
	private ServletContext servletContext;
	
	@Autowired
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	/**
	 * Null means the view is left undecorated, both when no decoration is asked for and when the
	 * definition can't be loaded.
	 */
	public ViewDecorator getDecorator(HttpServletRequest request) {
		String decoratorName = request.getParameter(DECORATOR_PARAMETER_NAME);
		
		if (NONE_DECORATOR_NAME.equals(decoratorName)) {
			return null;
		}
		
		// Example: with no parameter and the header X-Requested-With: XMLHttpRequest, the result
		// is null; the same request without the header uses system.
		if (decoratorName == null) {
			if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
				return null;
			}
			
			decoratorName = DEFAULT_DECORATOR_NAME;
		}
		
		try {
			ComponentDefinition baseDefinition = DefinitionsUtil.getDefinitionsFactory(servletContext)
					.getDefinition(decoratorName, request, servletContext);		
			// A new ComponentDefinition is built from the factory's one, so the body that
			// TilesDecorator puts goes into this per-request object.
			ComponentDefinition definition = new ComponentDefinition(baseDefinition);
			return new TilesDecorator(definition);
		} catch (Exception e) {
			logger.error("Nie udało się udekorować widoku dekoratorem [" +
									decoratorName + "]", e);
			return null;
		}
	}

}
