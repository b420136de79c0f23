package com.valdador.pwfl.servlet;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.license.LicenseAccessor;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The licence restrictions servlet of an unlicensed program: no licence is loaded, so it lists no restriction. */
public class LicenseRestrictionsTest {

	@After
	public void forget() {
		LicenseAccessor.setLdToNull();
	}

	@Test
	public void withoutALicenceTheListOfRestrictionsIsEmpty() throws Exception {
		LicenseAccessor.setLdToNull();
		MockHttpServletResponse response = new MockHttpServletResponse();
		new LicenseRestrictions().service(new MockHttpServletRequest("GET", "/com.valdador.pwfl.servlet.LicenseRestrictions.customServlet"), response);
		assertEquals("{\"data\":[]}", response.getContentAsString());
	}
}
