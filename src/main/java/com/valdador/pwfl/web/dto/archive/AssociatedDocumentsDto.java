/*
 * Summary of one associated document class, with Lombok accessors, equals, hashCode and toString.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class AssociatedDocumentsDto {

    private Long documentClassId;
    private Long associationId;
    private String documentClassName;
    private Integer documentsCount;
    private List<DisplayedIndexDto> displayedIndexes;

}
