/*
 * Holds one document-class action with nested source, type, value, mapping and owning-class DTOs;
 * Lombok generates a builder, getters and setters.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class DocumentClassActionDto {

	private Long id;
	private String name;
	private ActionSourceDto source;
	/**
	 * Boxed Boolean, so it stays null when the builder omits it.
	 */
	private Boolean invokeForNewVersion;
	private ActionTypeDto type;
	private ActionValueDto value;
	private Boolean includeClosed;
	private List<DocumentClassActionMappingDto> mappings;
	private ReadDocumentClassDto documentClass;
	
	
}
