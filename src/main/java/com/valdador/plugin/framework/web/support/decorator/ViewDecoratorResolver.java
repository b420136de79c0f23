package com.valdador.plugin.framework.web.support.decorator;

import javax.servlet.http.HttpServletRequest;

/**
 * Chooses the decorator for a request; null means the view is written without decoration.
 */
public interface ViewDecoratorResolver {

	ViewDecorator getDecorator(HttpServletRequest request);
}
