package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkIndex;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A pair of indexes whose values tie two documents together: an index of the parent (the parent document class,
 * or the link of a document set) and the index of the child document class that must hold the same value. The
 * names are the indexes' translated names; the order is the parent index's place in its list.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssociatedIndexesDto {

    private Long id;
    private Long parentIndexId;
    private String parentIndexName;
    private Long parentIndexOrder;
    private Long childIndexId;
    private String childIndexName;

    /** The pair a link connection makes: the link's index as parent, the document class's index as child. */
    public static AssociatedIndexesDto fromLinkConnection(LinkConnection linkConnection) {
        LinkIndex linkIndex = linkConnection.getLinkIndex();
        DocumentClassIndex documentClassIndex = linkConnection.getDocumentClassIndex();
        return AssociatedIndexesDto.builder()
                .id(linkConnection.getId())
                .parentIndexId(linkIndex != null ? linkIndex.getId() : null)
                .parentIndexName(linkIndex != null ? linkIndex.getTranslatedName() : null)
                .parentIndexOrder(linkIndex != null ? linkIndex.getOrder() : null)
                .childIndexId(documentClassIndex != null ? documentClassIndex.getId() : null)
                .childIndexName(documentClassIndex != null ? documentClassIndex.getTranslatedName() : null)
                .build();
    }

    /** The pair of a document class association: the parent class's index and the child class's one. */
    public static AssociatedIndexesDto fromEntity(com.valdador.pwfl.administration.archive.AssociatedIndexes associatedIndexes) {
        DocumentClassIndex parentIndex = associatedIndexes.getParentIndex();
        DocumentClassIndex childIndex = associatedIndexes.getChildIndex();
        return AssociatedIndexesDto.builder()
                .id(associatedIndexes.getId())
                .parentIndexId(parentIndex.getId())
                .parentIndexName(parentIndex.getTranslatedName())
                .parentIndexOrder(parentIndex.getOrderId())
                .childIndexId(childIndex.getId())
                .childIndexName(childIndex.getTranslatedName())
                .build();
    }
}
