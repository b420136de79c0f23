/*
 * Carries a stored custom file's id and file name, copied from its entity by the constructor or
 * set directly.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.valdador.pwfl.customfile.dao.CustomFileEntity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class HistoryFileDto {
	private Long id;
	private String fileName;
	
	/**
	 * Reads both values once at construction, so later changes to the entity do not reach this
	 * object.
	 */
	public HistoryFileDto(CustomFileEntity customFileEntity) {
		this.id = customFileEntity.getId();
		this.fileName = customFileEntity.getFileName();
	}
}
