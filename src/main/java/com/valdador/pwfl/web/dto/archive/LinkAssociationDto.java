/*
 * Assembles one view of a link's connections to one document class. It takes the link and class
 * ids, looks up their translated names through the services that ServiceFactory returns, and
 * attaches one AssociatedIndexesDto per connection. The static factory fills every field. The
 * Lombok builder and setters also leave all fields open to direct writes.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.stream.Collectors;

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
public class LinkAssociationDto {

    private Long linkId;
    private String linkTranslatedName;
    private Long documentClassId;
    private String documentClassTranslatedName;
    private List<AssociatedIndexesDto> associatedIndexes;

    /**
     * Calls getId() on link and documentClass, so both must be non-null, and the two translation
     * lookups run on every call. The builder sets every field except associatedIndexes, which is
     * filled after mapping.
     */
    public static LinkAssociationDto from(List<LinkConnection> linkConnections, Link link, DocumentClass documentClass) {
        LinkService linkService = ServiceFactory.getLinkService();
        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        LinkAssociationDto linkAssociationDto = LinkAssociationDto.builder()
                .linkId(link.getId())
                .linkTranslatedName(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME))
                .documentClassId(documentClass.getId())
                .documentClassTranslatedName(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME))
                .build();

        // Sorts by the parentIndexOrder property in ascending order, so the input list's order
        // does not matter. An empty connection list yields an empty list, not null.
        List<AssociatedIndexesDto> associatedIndexesDtos = linkConnections.stream()
                .map(AssociatedIndexesDto::fromLinkConnection)
                .sorted(DtoComparator.of(AssociatedIndexesDto.class, "parentIndexOrder", SortDirection.ASC))
                .collect(Collectors.toList());
        linkAssociationDto.setAssociatedIndexes(associatedIndexesDtos);

        return linkAssociationDto;
    }
}
