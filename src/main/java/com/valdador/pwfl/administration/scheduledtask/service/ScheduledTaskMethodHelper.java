/*
 * Turns the untyped map that ScheduledTasksUtils.getMethodInfo builds for a method into a
 * ScheduledTaskMethodDto. It copies each entry under its key, then converts the parameter list one
 * element at a time, keeping the order.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskParameterDTO;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * What the annotations of a scheduled-task method say (AdvancedTask, TaskParam), translated for the
 * current language.
 */
@Component
public class ScheduledTaskMethodHelper {

	/**
	 * Values come out of the map as Object and are cast. A missing key leaves null, while a value
	 * of another type fails with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public ScheduledTaskMethodDto getMethodInfo(Method method) {
		Map<String, Object> info = ScheduledTasksUtils.getMethodInfo(method);
		ScheduledTaskMethodDto dto = new ScheduledTaskMethodDto();
		dto.setName((String) info.get("name"));
		dto.setClassName((String) info.get("classname"));
		dto.setReturns((String) info.get("returns"));
		dto.setAnnotationName((String) info.get("annotationName"));
		dto.setAnnotationDesc((String) info.get("annotationDesc"));
		dto.setCategory((String) info.get("category"));
		// Boolean.TRUE.equals reads a missing or null entry as false instead of failing on
		// unboxing.
		dto.setCancelable(Boolean.TRUE.equals(info.get("cancelable")));
		// Unchecked cast, so a list holding other element types fails only inside the loop below.
		List<ScheduledTaskParameterDTO> params = (List<ScheduledTaskParameterDTO>) info.get("params");
		// Without a "params" entry, the DTO keeps its empty parameter list.
		if (params != null) {
			for (ScheduledTaskParameterDTO param : params) {
				ScheduledTaskMethodDto.Parameter parameter = new ScheduledTaskMethodDto.Parameter();
				parameter.setPosition(param.getPosition());
				parameter.setType(param.getType());
				parameter.setAnnotationName(param.getAnnotationName());
				parameter.setAnnotationDesc(param.getAnnotationDesc());
				dto.getParameters().add(parameter);
			}
		}
		return dto;
	}
}
