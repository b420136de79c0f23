/*
 * Runs JsonpCallbackFilter over a stub chain that either writes a body with status 200 or calls
 * sendError. The tests then check how the filter rewrites the output, content type and status for
 * valid, failing and rejected callbacks.
 */
package com.valdador.pwfl.web.filter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A request with a callback gets the handler's answer wrapped in a call of that callback; a
 * failed answer becomes an error object with status 200.
 */
public class JsonpCallbackFilterTest {

	/**
	 * A null callback leaves the request without a callback parameter.
	 */
	private static MockHttpServletResponse run(String callback, final int status, final String body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/x");
		if (callback != null) {
			request.setParameter("callback", callback);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// For a status other than 200 the stub calls sendError instead of writing. The filter must
		// catch that on its response to turn it into a body.
		new JsonpCallbackFilter().doFilter(request, response, new FilterChain() {
			public void doFilter(ServletRequest req, ServletResponse resp) throws IOException {
				HttpServletResponse r = (HttpServletResponse) resp;
				if (status == 200) {
					r.getWriter().write(body);
				} else {
					r.sendError(status, body);
				}
			}
		});
		return response;
	}

	@Test
	public void wrapsAnswerInCallback() throws Exception {
		MockHttpServletResponse response = run("cb.done", 200, "{\"a\":1}");
		// The callback name may contain a dot. The body is wrapped as name(body); and sent as
		// text/javascript in UTF-8.
		assertEquals("cb.done({\"a\":1});", response.getContentAsString());
		assertEquals("text/javascript;charset=UTF-8", response.getContentType());
	}

	@Test
	public void failedAnswerBecomesErrorObject() throws Exception {
		MockHttpServletResponse response = run("cb", 403, "no");
		// A 403 with message "no" becomes the object {"errorMsg":"no","status":403} passed to the
		// callback. The real status is replaced by 200 so the script still runs in the browser.
		assertEquals("cb({\"errorMsg\":\"no\",\"status\":403});", response.getContentAsString());
		assertEquals(200, response.getStatus());
	}

	@Test
	public void failedAnswerKeepsTheLettersOfItsMessage() throws Exception {
		MockHttpServletResponse response = run("cb", 404, "Nie znaleziono zadania źródłowego");
		// The bytes are decoded as UTF-8 here, so the assertion checks that the non-ASCII letters
		// were written in that encoding.
		assertEquals("cb({\"errorMsg\":\"Nie znaleziono zadania źródłowego\",\"status\":404});",
				new String(response.getContentAsByteArray(), "UTF-8"));
	}

	@Test
	public void invalidCallbackPassesAnswerUnchanged() throws Exception {
		// A callback containing parentheses is not accepted as a name, so the answer is passed
		// through with no wrapping at all.
		assertEquals("{\"a\":1}", run("alert(1)", 200, "{\"a\":1}").getContentAsString());
	}
}
