package com.valdador.pwfl.web.dto.workflow.summary;

import com.valdador.pwfl.archive.DocumentClass;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A document class as summaries name it: its id, name and description. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassDto {

	private Long id;
	private String name;
	private String description;

	public static DocumentClassDto fromEntity(DocumentClass documentClass) {
		return new DocumentClassDto(documentClass.getId(), documentClass.getName(), documentClass.getDescription());
	}
}
