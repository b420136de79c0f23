/*
 * Starts an embedded Jetty with JSP support over src/main/webapp and a small servlet at /Login.do
 * that sets redirectUrl and forwards to login/login.jsp. It then requests the page with an encoded
 * return address and checks the script line the page writes. The server listens on a free loopback
 * port and is stopped in finally.
 */
package com.valdador.pwfl.webapp.controllers.login;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** The login page (login/login.jsp, LoginController's view) sends the signed-in user back to the address he asked for, parameters and all. */
public class LoginPageReturnTest {

	/** LoginController's part: the address to return to as the request attribute redirectUrl, then its view. */
	public static class Login extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			// getParameter returns the decoded value, so the attribute holds the plain path with
			// its query.
			request.setAttribute("redirectUrl", request.getParameter("redirectUrl"));
			request.getRequestDispatcher("/login/login.jsp").forward(request, response);
		}
	}

	@Test
	public void theReturnAddressKeepsBothParameters() throws Exception {
		// A fresh temporary directory receives the pages compiled by the JSP engine, through the
		// tempdir attribute set below.
		File compiled = Files.createTempDirectory("jsp").toFile();
		// Port 0 lets the system pick a free port; it is read back from the connector once the
		// server has started.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase("src/main/webapp");
		// The context gets its own class loader whose parent is the test's loader, so classes on
		// the test classpath are visible to the pages.
		context.setClassLoader(new URLClassLoader(new URL[0], getClass().getClassLoader()));
		// The JSP runtime reads its InstanceManager from this context attribute.
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.setAttribute("javax.servlet.context.tempdir", compiled);
		// The initializer sets up the JSP engine when the context starts.
		context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		context.addServlet(JettyJspServlet.class, "*.jsp");
		context.addServlet(new ServletHolder(new Login()), "/Login.do");
		// the program's root context, which the listener starts before any page
		GenericWebApplicationContext root = new GenericWebApplicationContext();
		// An empty root context is refreshed and registered under the root attribute, so pages
		// that look up the root context find one.
		root.refresh();
		context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		server.setHandler(context);
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			// The encoded value decodes to
			// /ShowProcessHistory.do?ProcessId=7&showSystemTasks=true: %2F is /, %3F is ?, %3D is
			// = and %26 is &.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
					+ "/Login.do?redirectUrl=%2FShowProcessHistory.do%3FProcessId%3D7%26showSystemTasks%3Dtrue").openConnection();
			String page;
			// For a status of 400 or more the error stream is read instead, so a failing page's
			// body appears in the assertion message.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// The page must write the slash escaped as \/ and keep both parameters joined by a raw
			// &.
			assertTrue(page, page.contains("window.location = '\\/ShowProcessHistory.do?ProcessId=7&showSystemTasks=true';"));
		} finally {
			server.stop();
		}
	}
}
