/*
 * Turns exceptions thrown by controllers into JSON error messages with status 500. Spring picks
 * the most specific matching handler. License and user-limit exceptions therefore return their own
 * message, while any other exception returns a generic text.
 */
package com.valdador.pwfl.web.util;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@ControllerAdvice
@EnableWebMvc
public class RestExceptionHandler {

	private static Logger log = Logger.getLogger(RestExceptionHandler.class);
	
	@ExceptionHandler(Exception.class)
 	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
 	public @ResponseBody JsonMessage handleException(Exception e, HttpServletResponse response) {
 		// The generic handler keeps the exception's message from the client; the details go only
 		// to the log.
 		log.error(e, e);
 		
 		return new JsonMessage(false, "unknown error");
 	}
	
	@ExceptionHandler(TooManyUsersException.class)
 	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
 	public @ResponseBody JsonMessage handleException(TooManyUsersException e, HttpServletResponse response) {
 		// The user-limit case is logged with a fixed text, while the client gets the exception's
 		// own message.
 		log.error("Limit zalogowanych użytkowników wykorzystany.", e);
 		
 		return new JsonMessage(false, e.getMessage());
 	}
	
	@ExceptionHandler(LicenseInvalidException.class)
 	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
 	public @ResponseBody JsonMessage handleException(LicenseInvalidException e, HttpServletResponse response) {
 		log.error(e, e);
 		
 		return new JsonMessage(false, e.getMessage());
 	}
}
