package com.valdador.pwfl.form.service;

/** What the task's form scripts may read of the program around them: the logged-in user, the language, the time. */
public interface SystemContextService {

	/**
	 * The context of the current request as a JSON object (username, userFullName, language, serverTime in
	 * milliseconds), escaped to sit inside a JavaScript string literal.
	 */
	String buildSystemContextJson();
}
