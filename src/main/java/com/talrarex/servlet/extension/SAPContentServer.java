/*
 * Dispatches every GET, POST, PUT and DELETE request to an ActionExecutor chosen by the first
 * query parameter. The action name maps to a class named by a SAP_CONTENT_SERVER_<ACTION>
 * property, or by default to the capitalized action name in the integration package. That class is
 * loaded by reflection and instantiated for each request. The executor gets the HTTP method name
 * and writes the response itself. Dispatch failures become a 500 with an X-ErrorDescription
 * header.
 */
package com.talrarex.servlet.extension;

import com.talrarex.integration.sap.ActionExecutor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class SAPContentServer extends HttpServlet {

	public static Logger log = Logger.getLogger(SAPContentServer.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Default action classes must live directly in this package, named after the action with its
	 * first letter upper-cased.
	 */
	private static final String BASE_PACKAGE = "com.talrarex.integration.sap";
	
	public SAPContentServer() {
		super();
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void doGet(final HttpServletRequest request,final HttpServletResponse response) 
			throws ServletException, IOException {
		log.info("***************** SAPContentServer.doGet *****************");
		// Exceptions are logged and not passed to the container. The other three verbs do the
		// same.
		try {
			execute(request, response, "GET");
		}
		catch (Exception exception) {
			log.error(exception.getMessage(), exception);
		}
	}

	@Override
	public void doPost(final HttpServletRequest req, final HttpServletResponse resp)	
			throws ServletException, IOException {
		log.info("***************** SAPContentServer.doPost *****************");
		try {
			execute(req, resp, "POST");
		}
		catch (Exception exception) {
			log.error(exception.getMessage(), exception);
		}
	}

	@Override
	public void doPut(final HttpServletRequest req, final HttpServletResponse resp)	
			throws ServletException, IOException {
		log.info("***************** SAPContentServer.doPut *****************");
		try {
			execute(req, resp, "PUT");
		}
		catch (Exception exception) {
			log.error(exception.getMessage(), exception);
		}
	}
	
	@Override
	public void doDelete(final HttpServletRequest req, final HttpServletResponse resp)	
			throws ServletException, IOException {
		log.info("***************** SAPContentServer.doDelete *****************");
		try {
			execute(req, resp, "DELETE");
		}
		catch (Exception exception) {
			log.error(exception.getMessage(), exception);
		}
	}
	
	
	private void execute(HttpServletRequest request, HttpServletResponse response, String servletMethod) {
		try {
			String query = request.getQueryString();
			// Nazwa akcji to pierwszy parametr zapytania (bez znaku '=')
			String action = StringUtils.remove(StringUtils.substringBefore(query,"&"),"=");
			
			// Example: the query serverInfo&pVersion=0047&contRep=K1 yields the action serverInfo,
			// and update=&x yields update.
			String classpath = getClasspath(action);
	
			log.info("Wykonywanie akcji " + action + " z klasy " + classpath);

			// The class is loaded without static initialization. A class that does not implement
			// ActionExecutor fails asSubclass with ClassCastException, which the catch below
			// reports as 500.
			Class<? extends ActionExecutor> executorClass = Class.forName(classpath, false, SAPContentServer.class.getClassLoader())
					.asSubclass(ActionExecutor.class);
			// A new executor is created per request, so each one needs a public no-argument
			// constructor and cannot keep state between calls.
			ActionExecutor executor = executorClass.getConstructor().newInstance();
	
			executor.execute(request, response, servletMethod);
		}
		
		catch (Exception exception) {
			log.error(exception.getMessage(), exception);

			// Only the status and headers are set, and no body is written. If the executor already
			// committed the response, these calls have no effect.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("Server", "SAP Content Server");
			response.setHeader("X-ErrorDescription", exception.getMessage());
		}
	}
	
	private String getClasspath(String action) {
		// Example: serverInfo looks up SAP_CONTENT_SERVER_SERVERINFO and defaults to
		// com.talrarex.integration.sap.ServerInfo. A null action, from an empty query, makes the
		// key end in null and the default class name end in .null.
		String configProperty = "SAP_CONTENT_SERVER_" + StringUtils.upperCase(action);
		String defaultClasspath = BASE_PACKAGE + "." + StringUtils.capitalize(action);
		
		return Shark.getInstance().getProperties().getProperty(configProperty, defaultClasspath);
	}

}
