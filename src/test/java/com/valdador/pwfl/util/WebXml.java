package com.valdador.pwfl.util;

import java.io.File;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockServletConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The program's src/main/webapp/WEB-INF/web.xml as the container reads it: the servlet mapped at a URL, a servlet's
 * init-parameter and a filter with its init-parameters, each made and initialised from the class that web.xml names.
 */
public final class WebXml {

    private WebXml() {
    }

    /** The servlet that web.xml maps at the URL (an exact url-pattern), initialised. */
    public static HttpServlet servlet(String url) throws Exception {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Document web = read();
        String name = xpath.evaluate("//servlet-mapping[url-pattern='" + url + "']/servlet-name", web).trim();
        String type = xpath.evaluate("//servlet[servlet-name='" + name + "']/servlet-class", web).trim();
        HttpServlet servlet = (HttpServlet) Class.forName(type).getDeclaredConstructor().newInstance();
        servlet.init(new MockServletConfig(name));
        return servlet;
    }

    /** The init-parameter of the servlet of that name (e.g. the Struts servlet "action"'s "config"). */
    public static String servletInitParameter(String servlet, String parameter) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(
                "/web-app/servlet[servlet-name='" + servlet + "']/init-param[param-name='" + parameter + "']/param-value", read());
    }

    /** The filter of that name with the init-parameters that web.xml gives it, initialised. */
    public static Filter filter(String name) throws Exception {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Document web = read();
        Element filter = (Element) xpath.evaluate("//filter[filter-name='" + name + "']", web, XPathConstants.NODE);
        MockFilterConfig config = new MockFilterConfig(name);
        NodeList params = (NodeList) xpath.evaluate("init-param", filter, XPathConstants.NODESET);
        for (int i = 0; i < params.getLength(); i++) {
            config.addInitParameter(xpath.evaluate("param-name", params.item(i)).trim(), xpath.evaluate("param-value", params.item(i)).trim());
        }
        Filter instance = (Filter) Class.forName(xpath.evaluate("filter-class", filter).trim()).getDeclaredConstructor().newInstance();
        instance.init(config);
        return instance;
    }

    private static Document read() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
    }
}
