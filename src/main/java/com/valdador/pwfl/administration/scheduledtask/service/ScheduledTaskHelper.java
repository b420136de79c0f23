package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.stereotype.Component;

/**
 * Reads stored scheduled-task parameters: a component's task keeps each value with its parameter id
 * ({"id": ..., "value": ...}, ScheduledTasksUtils); an array parameter (its type an array class name,
 * "[L...;" or "...[]") keeps its values as a JSON array.
 */
@Component
public class ScheduledTaskHelper {

	/** "pkg.Outer$Inner" gives "Outer$Inner", "pkg.Name" gives "Name"; null stays null. */
	public static String simpleClassName(String className) {
		if (className == null) {
			return null;
		}
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/** The component parameter id, when the parameter belongs to a component's task. */
	public Optional<String> findComponentParameterId(ScheduledTasksParametersTable parameter) {
		if (parameter.getScheduled_task() == null || !ScheduledTasksUtils.isComponent(parameter.getScheduled_task().getClass_name())) {
			return Optional.empty();
		}
		return Optional.of(ScheduledTasksUtils.getComponentParameterId(parameter));
	}

	public boolean isArray(ScheduledTasksParametersTable parameter) {
		String type = parameter.getParameter_type();
		return type != null && (type.startsWith("[") || type.endsWith("[]"));
	}

	/** The stored value; for a component's parameter, the value part alone. */
	public String getParameterValue(ScheduledTasksParametersTable parameter, boolean isComponent) {
		return isComponent ? ScheduledTasksUtils.getComponentValue(parameter) : parameter.getParameter_value();
	}

	/** The values of an array parameter (none when nothing is stored). */
	public List<String> getParameterValues(ScheduledTasksParametersTable parameter, boolean isComponent) {
		String value = getParameterValue(parameter, isComponent);
		List<String> values = new ArrayList<>();
		if (value == null || value.isEmpty()) {
			return values;
		}
		try {
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++) {
				values.add(array.isNull(i) ? null : String.valueOf(array.get(i)));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("Array parameter value is not a JSON array: " + value, e);
		}
		return values;
	}
}
