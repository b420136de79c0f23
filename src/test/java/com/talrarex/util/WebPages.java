package com.talrarex.util;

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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionServlet;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;

import com.valdador.pwfl.util.WebXml;

/**
 * The program's pages as the start serves them: the Struts servlet with the struts-config files that web.xml names
 * and the JSP views of src/main/webapp, in Jetty on a free local port. A page is read signed in as a user (the
 * session's "username", which the login sets).
 */
public final class WebPages implements AutoCloseable {

	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	private final File compiled = Files.createTempDirectory("jsp").toFile();

	public WebPages() throws Exception {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase("src/main/webapp");
		context.setClassLoader(new URLClassLoader(new URL[0], WebPages.class.getClassLoader()));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.setAttribute("javax.servlet.context.tempdir", compiled);
		context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		context.addServlet(JettyJspServlet.class, "*.jsp");
		// the Struts servlet, each request signed in as the user it names
		ServletHolder struts = new ServletHolder("action", new ActionServlet() {
			@Override
			protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				request.getSession().setAttribute("username", request.getParameter("signedInAs"));
				super.process(request, response);
			}
		});
		struts.setInitParameter("config", WebXml.servletInitParameter("action", "config"));
		context.addServlet(struts, "*.do");
		server.setHandler(context);
		server.start();
	}

	/** The page of the path (with its query) as the user sees it; an error page's status in front of its text. */
	public String get(String path, String user) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path + (path.contains("?") ? "&" : "?")
				+ "signedInAs=" + user).openConnection();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return (c.getResponseCode() < 400 ? "" : c.getResponseCode() + " ") + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Override
	public void close() throws Exception {
		server.stop();
		FileUtils.deleteDirectory(compiled);
	}
}
