/*
 * A Jackson ObjectMapper with the Hibernate 4 module registered, so Hibernate entities and lazy
 * proxies can be serialized.
 */
package com.valdador.pwfl.web.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.hibernate4.Hibernate4Module;

public class HibernateAwareObjectMapper extends ObjectMapper {

	public HibernateAwareObjectMapper() {
		registerModule(new Hibernate4Module());
	}
}
