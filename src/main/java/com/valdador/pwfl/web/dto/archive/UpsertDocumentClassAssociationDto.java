/*
 * Mutable Lombok bean pairing a parent and child class id with associated and displayed index
 * lists and a separator; associateOnEmptyValues is false unless set.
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
public class UpsertDocumentClassAssociationDto {

	private Long id;
	private Long parentClassId;
	private Long childClassId;
	private List<AssociatedIndexesDto> associatedIndexes;
	private String separator;
	private List<DisplayedIndexDto> displayedIndexes;
	private boolean associateOnEmptyValues;

}
