/*
 * Renders given content inside a Struts Tiles layout by placing it as the body attribute of a
 * component definition. decorate sets up or merges the request's tile context, runs the
 * definition's controller if it has one, then dispatches to the definition's page. Nested renders
 * include the page. Top-level renders forward to it, or include it if the response is already
 * committed.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ComponentDefinition;
import org.apache.struts.tiles.Controller;
import org.springframework.util.Assert;

public class TilesDecorator implements ViewDecorator {
	
	private ComponentDefinition componentDefinition;
	
	public TilesDecorator(ComponentDefinition componentDefinition) {
		Assert.notNull(componentDefinition, "Component definition " + 
				 							"must not be null");
		this.componentDefinition = componentDefinition;
	}
	
	@Override
	public void decorate(String content, HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		boolean include = false;
		// The body is written into this instance's definition itself, passed as direct content
		// rather than a page path, so each call overwrites the body left by an earlier one.
		this.componentDefinition.put("body", content, true);
		ComponentContext componentContext = ComponentContext.getContext(request);
		// With no context, this is the top-level render: create a context and forward. With an
		// existing context, this render is nested in another tile. Outer attributes other than the
		// body are kept, absent ones are added, the body is replaced, and the page is included.
		if (componentContext == null) {
			componentContext = new ComponentContext(this.componentDefinition.getAttributes());
			ComponentContext.setContext(componentContext, request);
		} else {
			include = true;
			componentContext.addMissing(this.componentDefinition.getAttributes());
			componentContext.putAttribute("body", this.componentDefinition.getAttribute("body"));
		}
		try {
			// The controller runs after the context holds the body, so it can read or change
			// attributes before the page renders. A failure to instantiate it becomes a
			// ServletException.
			Controller controller = this.componentDefinition.getOrCreateController();
			if (controller != null) {
				controller.perform(componentContext, request, response, request.getServletContext());
			}
		} catch (InstantiationException e) {
			throw new ServletException("Nie udało się stworzyć kontrollera dla definicji [" + 
									   this.componentDefinition.getName() + "]");
		}
		String url = this.componentDefinition.getPath();
		if (include) {
			doInclude(url, request, response);
		} else {
			doForward(url, request, response);
		}
	}
	
	private void doInclude(String path, HttpServletRequest request, 
							HttpServletResponse response) throws ServletException, IOException {
		
		RequestDispatcher rd = getRequestDispatcher(path, request);
		rd.include(request, response);
	}
	
	private void doForward(String path, HttpServletRequest request, 
							HttpServletResponse response) throws ServletException, IOException {

		// A committed response can no longer be forwarded, so the page is included into it
		// instead.
		if (response.isCommitted()) {
			RequestDispatcher rd = getRequestDispatcher(path, request);
			rd.include(request, response);
		} else {
			RequestDispatcher rd = getRequestDispatcher(path, request);
			rd.forward(request, response);
		}
	}

	private RequestDispatcher getRequestDispatcher(String path, 
													HttpServletRequest request) throws ServletException {
		
		RequestDispatcher rd = request.getRequestDispatcher(path);
		// A null dispatcher becomes a ServletException naming the path, so doInclude and doForward
		// never receive a null.
		if (rd == null) {
			throw new ServletException("Nie znaleziono RequestDispatchera "
										+ " dla adresu [" + path + "]");
		}
		return rd;
	}

}
