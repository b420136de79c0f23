/*
 * Holds the fields sent to update an action on a document class, nesting source, type, value and
 * mapping objects; Lombok supplies accessors and a builder.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class UpdateDocumentClassActionDto {

    private Long id;

    private String name;

    private ActionSourceDto source;

    /**
     * Boxed Boolean, so this and includeClosed can be null when unset.
     */
    private Boolean invokeForNewVersion;

    private ActionTypeDto type;

    private ActionValueDto value;

    private Boolean includeClosed;

    private List<DocumentClassActionMappingDto> mappings;

    private Long documentClassId;

}
