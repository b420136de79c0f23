/*
 * Read-only pairing of an index id with a variable id and their translated names, created through
 * Lombok's builder.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class DocumentClassActionMappingDto {

	private Long indexId;
	private String variableId;
	private String translatedIndexName;
	private String translatedVariableName;
	
}
