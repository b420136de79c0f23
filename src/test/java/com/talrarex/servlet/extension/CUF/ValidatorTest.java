/*
 * Drives the Validator servlet's doGet directly with mock requests and reads its JSON text as a
 * plain string. A value of a known type answers true or false under data, and an unknown type
 * answers status -1.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The CUF validator servlet answers whether a PESEL, NIP, NRB or IBAN has the right check digits. */
public class ValidatorTest {

	/**
	 * Each call builds a new servlet, request and response, so nothing carries over from one check
	 * to the next.
	 */
	private String call(String type, String value) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/Validator");
		request.addParameter("type", type);
		request.addParameter("value", value);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new Validator().doGet(request, response);
		return response.getContentAsString();
	}

	@Test
	public void checkDigitsDecide() throws Exception {
		// Each true and false pair differs in its last digit. The NIP pair also shows that dashes
		// in the value are accepted, and the IBAN is the NRB's digits behind PL with the last
		// digit changed.
		assertTrue(call("pesel", "44051401359").contains("\"data\":true"));
		assertTrue(call("pesel", "44051401358").contains("\"data\":false"));
		assertTrue(call("nip", "526-025-02-74").contains("\"data\":true"));
		assertTrue(call("nip", "5260250275").contains("\"data\":false"));
		assertTrue(call("nrb", "61 1090 1014 0000 0712 1981 2874").contains("\"data\":true"));
		assertTrue(call("iban", "PL61109010140000071219812875").contains("\"data\":false"));
	}

	@Test
	public void unknownTypeIsAnError() throws Exception {
		assertTrue(call("regon", "123").contains("\"status\":-1"));
	}
}
