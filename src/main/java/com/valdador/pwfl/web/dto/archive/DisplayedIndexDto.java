package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Index of a child document class shown in a document class association, with its place in the list.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DisplayedIndexDto {
	private Long id;
	private Long indexId;
	private Integer ordinalNumber;
	private String indexName;
}
