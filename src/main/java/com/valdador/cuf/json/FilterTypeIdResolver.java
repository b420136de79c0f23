package com.valdador.cuf.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.valdador.cuf.search.hibernate.GroupHibernateFilter;
import com.valdador.cuf.search.hibernate.SimpleHibernateFilter;

/**
 * Chooses the kind of a query filter from its "group" property: "true" is a group of filters
 * joined by a logic operator, anything else one condition.
 */
public class FilterTypeIdResolver extends TypeIdResolverBase {

	@Override
	public String idFromValue(Object value) {
		return idFromValueAndType(value, value == null ? null : value.getClass());
	}

	@Override
	public String idFromValueAndType(Object value, Class<?> suggestedType) {
		return suggestedType != null && GroupHibernateFilter.class.isAssignableFrom(suggestedType) ? "true" : "false";
	}

	@Override
	public JavaType typeFromId(DatabindContext context, String id) {
		Class<?> type = "true".equalsIgnoreCase(id) ? GroupHibernateFilter.class : SimpleHibernateFilter.class;
		return context.constructType(type);
	}

	@Override
	public JsonTypeInfo.Id getMechanism() {
		return JsonTypeInfo.Id.CUSTOM;
	}
}
