package com.valdador.pwfl.web.support.plugin;

import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.plugin.framework.web.support.decorator.ViewDecoratorResolver;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.tiles.ComponentDefinition;
import org.apache.struts.tiles.DefinitionsFactory;
import org.apache.struts.tiles.DefinitionsUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "decoratorResolver", so other beans can look it up by that name.
 */
@Component("decoratorResolver")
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
	 * Metoda udekorowania żądania Tiles'em.
	 * 
	 * Metoda pobiera ścieżkę do dekoratora z request'a (parametr "decorator" lub 
	 * atrybut o nazwie "decorator"). Jeśli ścieżka ma wartość 'none' zwracane jest
	 * 'null'. W przypadku braku atrybutu do nazwy dekoratora przypisywana jest wartość 'system'.
	 * Dalej następuje fizyczne dekorowanie.
	 */
	@Override
	public ViewDecorator getDecorator(HttpServletRequest request) {
		// A request parameter wins over a request attribute of the same name; null means neither
		// was set.
		String path = resolveDecoratorName(request);
		if (NONE_DECORATOR_NAME.equals(path)) {
			// jawne wyłączenie dekoratora
			return null;
		}
		// Only when no decorator was named are AJAX requests left undecorated; an explicit name
		// still decorates them.
		if (path == null) {
			if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
				// nie dekoruj zapytań ajaxowych
				return null;
			}
			path = DEFAULT_DECORATOR_NAME;
		}
		
		try {
			// Any failure here, including a missing definition, is logged and turns into no
			// decorator, so the view is served plain.
			DefinitionsFactory definitionsFactory = DefinitionsUtil.getDefinitionsFactory(servletContext);
			ComponentDefinition baseDefinition = definitionsFactory.getDefinition(path, request, servletContext);
			// A copy of the base definition is wrapped, so changes made through the decorator do
			// not reach the shared definition from the factory.
			ComponentDefinition definition = new ComponentDefinition(baseDefinition);
			return new TilesDecorator(definition);
		} catch (Exception ex) {
			logger.error("Nie udało się udekorować widoku dekoratorem ["+path+"]", ex);
		}
		return null;
	}
	
	/**
	 * Returns the raw name as given, which may be null or "none"; the default is applied only in
	 * getDecorator.
	 */
	public String resolveDecoratorName(HttpServletRequest request) {
		// najpierw szukamy jako parametru żądania
		String path = request.getParameter(DECORATOR_PARAMETER_NAME);
		if (path == null) {
			// szukamy atrybutu
			path = (String) request.getAttribute(DECORATOR_PARAMETER_NAME);
		}
		return path;
	}
}
