/*
 * Wraps a response in JSONP when the request carries a valid callback parameter, and otherwise
 * passes the request through untouched. The rest of the chain writes into a ResponseWrapper, whose
 * captured bytes are then written to the real output stream between "callback(" and ");". A
 * non-200 result is turned into a JSON ErrorMsg holding the captured body and the original status.
 * The wrapper's status is then set to 200, so the script still loads and the caller's callback
 * receives the error.
 */
package com.valdador.pwfl.web.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.web.jsonp.ResponseWrapper;
import com.valdador.pwfl.web.util.ErrorMsg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JsonpCallbackFilter implements Filter {

	private static Logger log = Logger.getLogger(JsonpCallbackFilter.class);

	// Only plain (optionally dotted) JavaScript identifiers are accepted as callback names
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("[a-zA-Z_$][\\w$]*(\\.[a-zA-Z_$][\\w$]*)*");

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse httpResponse = (HttpServletResponse) resp;

		String callback = req.getParameter("callback");
		// A blank callback, or one such as "alert(1)" that fails the identifier pattern, skips
		// wrapping entirely. A callback such as "app.onData" passes the pattern.
		if (StringUtils.isNotBlank(callback) && CALLBACK_PATTERN.matcher(callback).matches()) {
			log.debug("Zapytanie JSONP. callback: " + callback);
			// Taken from the real response before the chain runs, because everything the chain
			// writes goes into the wrapper instead.
			OutputStream out = httpResponse.getOutputStream();

			ResponseWrapper wrapper = new ResponseWrapper(httpResponse);

			chain.doFilter(req, wrapper);

			wrapper.setContentType("text/javascript;charset=UTF-8");
			out.write(new String(callback + "(").getBytes());
			// For example, a captured 404 with body "Not found" becomes callback(<ErrorMsg JSON
			// with "Not found" and 404>); instead of the raw error page.
			if (wrapper.getStatus() != HttpServletResponse.SC_OK) {
				ErrorMsg jm = new ErrorMsg();
				jm.setErrorMsg(new String(wrapper.getData(), "UTF-8"));
				jm.setStatus(wrapper.getStatus());
				ObjectMapper om = new ObjectMapper();
				wrapper.setStatus(HttpServletResponse.SC_OK);
				out.write(om.writeValueAsString(jm).getBytes("UTF-8"));
			} else {
				out.write(wrapper.getData());
			}

			out.write(new String(");").getBytes());
		} else
			chain.doFilter(req, resp);
	}

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
