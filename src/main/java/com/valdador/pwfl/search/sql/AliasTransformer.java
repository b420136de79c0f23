package com.valdador.pwfl.search.sql;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Turns each row of a native SQL query into a bean of the given type: a column goes into the
 * writable property of the same name, compared without regard to case (the database hands back
 * "sorttype" for a property "sortType"). Values are converted to the property's type where they
 * differ (for example a BigInteger into a Long). Columns with no such property are skipped.
 */
public class AliasTransformer implements ResultTransformer {

	private static final long serialVersionUID = 1L;

	private final Class<?> type;
	private transient Map<String, String> properties;

	public AliasTransformer(Class<?> type) {
		this.type = type;
	}

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		Object bean = BeanUtils.instantiateClass(type);
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		Map<String, String> names = properties();
		for (int i = 0; i < aliases.length; i++) {
			if (aliases[i] == null) {
				continue;
			}
			String property = names.get(aliases[i].toLowerCase(Locale.ROOT));
			if (property == null) {
				continue;
			}
			try {
				wrapper.setPropertyValue(property, tuple[i]);
			} catch (RuntimeException e) {
				throw new HibernateException("Column " + aliases[i] + " can't be set into " + type.getName() + "."
						+ property, e);
			}
		}
		return bean;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List transformList(List collection) {
		return collection;
	}

	private Map<String, String> properties() {
		if (properties == null) {
			Map<String, String> names = new HashMap<String, String>();
			for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(type)) {
				if (pd.getWriteMethod() != null) {
					names.put(pd.getName().toLowerCase(Locale.ROOT), pd.getName());
				}
			}
			properties = names;
		}
		return properties;
	}
}
