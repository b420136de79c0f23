package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.SystemParameter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One system parameter as the export of a category writes it: key, type, value (as stored text) and
 * its flags.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class SystemParameterExportDto {

	private String key;
	private String type;
	private String value;
	private boolean removable;
	private boolean publicParameter;

	public static SystemParameterExportDto convert(SystemParameter parameter) {
		SystemParameterExportDto dto = new SystemParameterExportDto();
		dto.setKey(parameter.getKey());
		dto.setType(parameter.getParameterType() != null ? parameter.getParameterType().name() : null);
		dto.setValue(parameter.isNull() ? null : String.valueOf(parameter.getValue()));
		dto.setRemovable(parameter.isRemovable());
		dto.setPublicParameter(parameter.isPublicParameter());
		return dto;
	}
}
