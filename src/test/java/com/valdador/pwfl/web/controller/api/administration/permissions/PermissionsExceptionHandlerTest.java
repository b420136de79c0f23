/*
 * A small controller throws one permissions exception per endpoint, and the test routes its
 * requests through PermissionsExceptionHandler set as controller advice, checking the status and
 * JSON body each exception turns into.
 */
package com.valdador.pwfl.web.controller.api.administration.permissions;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.valdador.pwfl.administration.permissions.exception.DeleteAdminPermissionException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.web.controller.api.administration.permissions.exception.PermissionsExceptionHandler;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 001's PermissionsExceptionHandler: the permission errors of a controller of the permissions API become a 400 with
 * the error's text (the tree holds no such controller yet, so one of the test stands in the package).
 */
public class PermissionsExceptionHandlerTest {

	@RestController
	public static class PermissionsApi {
		@GetMapping("/permissions/admin")
		public void deleteAdmin() {
			// The exception's message is expected word for word in the response body.
			throw new DeleteAdminPermissionException("The administrator keeps his permissions");
		}

		@GetMapping("/permissions/empty")
		public void empty() {
			// A message key with two arguments; the body is expected to carry the key's text as
			// MessageHelperBean resolves it with these arguments, not the key itself.
			throw new ParametrizedEmptyPropertyException("incorrect_gross_value", "12", "10");
		}
	}

	@Test
	public void permissionErrorsAreABadRequestWithTheirText() throws Exception {
		MessageHelperBean messages = new MessageHelperBean();
		// The handler gets the same MessageHelperBean that computes the expected text below, and
		// every request asks for JSON through defaultRequest.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new PermissionsApi()).setControllerAdvice(new PermissionsExceptionHandler(messages))
				.defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
		MvcResult admin = mvc.perform(get("/permissions/admin")).andReturn();
		assertEquals(400, admin.getResponse().getStatus());
		assertEquals("{\"success\":false,\"message\":\"The administrator keeps his permissions\"}", admin.getResponse().getContentAsString());
		// The second request and its expected message are both resolved while the test beans are
		// installed, and the beans are closed after the block.
		try (TestBeans beans = TestBeans.install()) {
			MvcResult empty = mvc.perform(get("/permissions/empty")).andReturn();
			assertEquals(400, empty.getResponse().getStatus());
			assertEquals("{\"success\":false,\"message\":\"" + messages.getMessage("incorrect_gross_value", "12", "10") + "\"}",
					empty.getResponse().getContentAsString());
		}
	}
}
