package com.valdador.plugin.framework.web.support.decorator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes content produced by a plugin's view into the response inside the program's page frame.
 */
public interface ViewDecorator {

	void decorate(String content, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
}
