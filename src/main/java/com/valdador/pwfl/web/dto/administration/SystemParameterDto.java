package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A system parameter as the administration pages and the client scripts read it: key, type and typed
 * value. The value of a password parameter is never sent. Parameters order by key, ignoring case.
 */
@Getter
@Setter
@NoArgsConstructor
public class SystemParameterDto implements Comparable<SystemParameterDto> {

	private Long id;
	private String key;
	private ParameterType type;
	private Object value;
	private boolean removable;
	private boolean publicParameter;

	public static SystemParameterDto create(SystemParameter parameter) {
		SystemParameterDto dto = new SystemParameterDto();
		dto.setId(parameter.getId());
		dto.setKey(parameter.getKey());
		dto.setType(parameter.getParameterType());
		dto.setValue(parameter.getParameterType() == ParameterType.PASSWORD ? null : parameter.getValue());
		dto.setRemovable(parameter.isRemovable());
		dto.setPublicParameter(parameter.isPublicParameter());
		return dto;
	}

	@Override
	public int compareTo(SystemParameterDto other) {
		return key.compareToIgnoreCase(other.getKey());
	}
}
