/*
 * Writes system parameters through the HibernateUtil session, each public method in a Spring
 * transaction. getParameter is the lookup by key that updateComboValues, create and delete all
 * reuse. updateComboValues rebuilds the stored parameter's combo list from the given values and
 * reuses the stored entries that match by id. create links the parameter to a category with the
 * same key, saving a new category when there is none, and points its combo values back at it
 * before saving.
 */
package com.valdador.pwfl.administration.configuration.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SystemParameterServiceImpl implements SystemParameterService {

	@Override
	public SystemParameter getParameter(String key) {
		// uniqueResult gives null when no parameter has the key.
		return (SystemParameter) HibernateUtil.getSession().createCriteria(SystemParameter.class)
				.add(Restrictions.eq("key", key)).uniqueResult();
	}

	@Override
	public void update(SystemParameter parameter) {
		// merge copies the given object's state onto the persistent parameter with the same
		// identity.
		HibernateUtil.getSession().merge(parameter);
	}

	@Override
	public void updateComboValues(SystemParameter parameter, List<ComboValue> comboValues) {
		// Only the key of the given parameter is used; all changes go to the stored instance.
		SystemParameter stored = getParameter(parameter.getKey());
		Map<Long, ComboValue> current = new HashMap<Long, ComboValue>();
		for (ComboValue value : stored.getComboValues()) {
			current.put(value.getId(), value);
		}
		List<ComboValue> result = new ArrayList<ComboValue>();
		for (ComboValue value : comboValues) {
			// A given id that matches no stored value counts as new. Example: stored ids 1 and 2,
			// given [id 2 "B", no id "C"]: value 2 becomes "B", a new "C" is added, and value 1
			// leaves the list.
			ComboValue existing = value.getId() == null ? null : current.get(value.getId());
			if (existing != null) {
				existing.setValue(value.getValue());
				result.add(existing);
			} else {
				result.add(new ComboValue(stored, value.getValue()));
			}
		}
		// The list is refilled in place, so its new order follows the given values.
		stored.getComboValues().clear();
		stored.getComboValues().addAll(result);
		HibernateUtil.getSession().update(stored);
	}

	@Override
	public void create(SystemParameter parameter) throws SystemParameterAlreadyExists {
		Session session = HibernateUtil.getSession();
		// The check runs before anything is saved, so a duplicate key creates no category.
		if (getParameter(parameter.getKey()) != null) {
			throw new SystemParameterAlreadyExists(parameter.getKey());
		}
		String categoryKey = parameter.getCategory().getKey();
		Category category = (Category) session.createCriteria(Category.class)
				.add(Restrictions.eq("key", categoryKey)).uniqueResult();
		// Only the key of the given category is read; its other fields are not used.
		if (category == null) {
			category = new Category(categoryKey);
			session.save(category);
		}
		parameter.setCategory(category);
		// Each combo value gets its back reference before the save.
		for (ComboValue value : parameter.getComboValues()) {
			value.setSystemParameter(parameter);
		}
		session.save(parameter);
	}

	@Override
	public void delete(String key) throws SystemParameterNotExists {
		SystemParameter parameter = getParameter(key);
		if (parameter == null) {
			throw new SystemParameterNotExists(key);
		}
		HibernateUtil.getSession().delete(parameter);
	}
}
