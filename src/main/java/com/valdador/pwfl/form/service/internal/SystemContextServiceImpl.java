/*
 * Gathers the logged-in user's login, full name, interface language and the server's clock into a
 * JSON object. It then escapes that JSON so a page script can embed it as a string.
 */
package com.valdador.pwfl.form.service.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.form.service.SystemContextService;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class SystemContextServiceImpl implements SystemContextService {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Autowired
	private UserService userService;

	@Override
	public String buildSystemContextJson() {
		String username = SessionUtils.getLoggedUserName();
		// Without a logged-in user nothing is looked up, and both name entries are null.
		User user = username != null ? userService.getUser(username) : null;
		// The insertion order kept here is the key order written in the JSON.
		Map<String, Object> context = new LinkedHashMap<>();
		context.put("username", username);
		// A login with no stored user still shows its login as the name.
		context.put("userFullName", user != null ? user.getFullName() : username);
		context.put("language", LocaleContextHolder.getLocale().getLanguage());
		// Milliseconds since the epoch.
		context.put("serverTime", System.currentTimeMillis());
		try {
			// Quotes and control characters are escaped so the text fits inside a JavaScript
			// string literal.
			return StringEscapeUtils.escapeJavaScript(MAPPER.writeValueAsString(context));
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
