package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An index of a document class: its names (as stored and in the user's language), type, list values and order. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassIndexDto {

	private Long id;
	private Long documentClassId;
	private String name;
	private String translatedName;
	private String description;
	private String type;
	private String values;
	private Long orderId;
}
