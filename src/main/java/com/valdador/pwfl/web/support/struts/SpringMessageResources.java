/*
 * Struts message resources that answer every lookup from a Spring MessageSource, passed in by the
 * factory.
 */
package com.valdador.pwfl.web.support.struts;

import java.util.Locale;

import org.apache.struts.util.MessageResources;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.util.Assert;

public class SpringMessageResources extends MessageResources {

	private final MessageSource messageSource;
	
	public SpringMessageResources(MessageSource messageSource, 
									SpringMessageResourcesFactory factory, 
									String config, 
									boolean returnNull) {

		super(factory, config, returnNull);
		Assert.notNull(messageSource);
		this.messageSource = messageSource;
	}
	
	/**
	 * Calls Spring with no message arguments. A missing key yields null instead of Spring's
	 * exception.
	 */
	public String getMessage(Locale locale, String key) {
		try {
			return messageSource.getMessage(key, null, locale);
		} catch (NoSuchMessageException e) {
			return null;
		}
	}

}
