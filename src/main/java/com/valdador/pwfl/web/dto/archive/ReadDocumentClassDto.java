/*
 * Carries a document class to a reader as plain fields, with translated text beside the original
 * name and description; Lombok supplies getters, setters and a builder, and the package-private
 * constructor leaves the builder for outside callers.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Setter
public class ReadDocumentClassDto {

    private Long id;

    private String name;

    private String translatedName;

    private String description;

    private String translatedDescription;

    private Long orderId;

    private String iconName;

    private String iconColor;

    /**
     * Only names are held here, as strings, not the associated class objects.
     */
    private List<String> childAssociatedClassesNames;

}
