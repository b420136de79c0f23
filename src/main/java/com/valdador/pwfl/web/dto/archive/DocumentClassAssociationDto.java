/*
 * Describes a parent-to-child document-class association with its associated and displayed
 * indexes; Lombok supplies a builder, both constructors, getters and setters.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DocumentClassAssociationDto {

	private Long id;
	private Long parentClassId;
	private String parentClassName;
	private Long childClassId;
	private String childClassName;
	private List<AssociatedIndexesDto> associatedIndexes;
	private List<DisplayedIndexDto> displayedIndexes;
	private String separator;
	/**
	 * Primitive, so it is false whenever the builder or the no-argument constructor leaves it
	 * unset.
	 */
	private boolean associateOnEmptyValues;
}
