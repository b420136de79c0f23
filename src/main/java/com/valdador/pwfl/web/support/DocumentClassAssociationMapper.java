package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.archive.AssociatedIndexes;
import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.AssociatedDocumentsDto;
import com.valdador.pwfl.web.dto.archive.AssociatedIndexesDto;
import com.valdador.pwfl.web.dto.archive.DisplayedIndexDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassAssociationDto;
import com.valdador.pwfl.web.dto.archive.DocumentDto;
import com.valdador.pwfl.web.dto.archive.UpsertDocumentClassAssociationDto;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose four service collaborators are injected through the Lombok-generated
 * constructor; it keeps no other state, so one instance can serve every request.
 */
@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentClassAssociationMapper {

    private final DocumentClassService documentClassService;
    private final DocumentClassIndexFinder documentClassIndexFinder;
    private final DocumentClassAssociationService documentClassAssociationService;
    private final MessageHelperBean messageHelper;

    /**
     * Turns an upsert request into an unsaved entity graph. Loading or validation errors surface
     * as ServiceException, before anything is returned.
     */
    public DocumentClassAssociation toDocumentClassAssociation(UpsertDocumentClassAssociationDto documentClassAssociationDto) {
        // Both classes must be loaded here because mapAssociatedIndexesFromDto later searches
        // their getIndexes() lists to resolve the requested index ids.
        DocumentClass parentClass = documentClassService.get(documentClassAssociationDto.getParentClassId(), "indexes");
        DocumentClass childClass = documentClassService.get(documentClassAssociationDto.getChildClassId(), "indexes");

        // The association is built before its index rows so each AssociatedIndexes and
        // DisplayedIndex can point back to this same instance.
        DocumentClassAssociation documentClassAssociation = DocumentClassAssociation.builder()
                .id(documentClassAssociationDto.getId())
                .parentClass(parentClass)
                .childClass(childClass)
                .separator(documentClassAssociationDto.getSeparator())
                .associateOnEmptyValues(documentClassAssociationDto.isAssociateOnEmptyValues())
                .build();

        List<AssociatedIndexesDto> associatedIndexesDtoList = documentClassAssociationDto.getAssociatedIndexes();
        List<DisplayedIndexDto> displayedIndexDtoList = documentClassAssociationDto.getDisplayedIndexes();
        // Duplicates are rejected before any index lookup, so a request with a repeated id fails
        // on that check even if the id does not exist.
        validateIndexesAreNotDuplicated(associatedIndexesDtoList, displayedIndexDtoList);

        List<AssociatedIndexes> associatedIndexes = associatedIndexesDtoList.stream()
                .map(dto -> mapAssociatedIndexesFromDto(dto, parentClass, childClass, documentClassAssociation))
                .collect(Collectors.toList());

        List<DisplayedIndex> displayedIndexes = displayedIndexDtoList.stream()
                .map(dto -> toDisplayedIndex(dto, documentClassAssociation))
                .collect(Collectors.toList());

        // The child lists are set only after all rows are mapped; a failure in any row leaves no
        // partially filled association to return.
        documentClassAssociation.setAssociatedIndexes(associatedIndexes);
        documentClassAssociation.setDisplayedChildIndexes(displayedIndexes);

        return documentClassAssociation;
    }

    /**
     * Each list is checked on its own, so the same child index may appear both as an association
     * key and as a displayed column. Only repeats inside one list fail: for example, parent ids
     * [5, 7, 5] throw for 5.
     */
    private void validateIndexesAreNotDuplicated(List<AssociatedIndexesDto> associatedIndexesDtos, List<DisplayedIndexDto> displayedIndexes) {
        checkForDuplicates(associatedIndexesDtos.stream().map(AssociatedIndexesDto::getChildIndexId).collect(Collectors.toList()));
        checkForDuplicates(associatedIndexesDtos.stream().map(AssociatedIndexesDto::getParentIndexId).collect(Collectors.toList()));
        checkForDuplicates(displayedIndexes.stream().map(DisplayedIndexDto::getIndexId).collect(Collectors.toList()));
    }

    /**
     * Counts each id with groupingBy. For example, [3, 4, 3] becomes {3=2, 4=1}, and the message
     * reports 3. Only the first repeated id met in the map's iteration order is reported. An empty
     * list passes, and a null id makes groupingBy throw NullPointerException.
     */
    private void checkForDuplicates(List<Long> ids) {
        Map<Long, Long> idCounts = ids.stream()
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        idCounts.forEach((id, count) -> {
            if (count > 1) {
                throw new ServiceException(
                        messageHelper.getMessage("Wykryto_zduplikowane_indeksy", id)
                );
            }
        });
    }

    /**
     * Reverse mapping for display. Index rows are copied as they are, while both class names are
     * resolved to their translated NAME field, which costs two service lookups per association.
     */
    public DocumentClassAssociationDto toDocumentClassAssociationDto(DocumentClassAssociation documentClassAssociation) {
        List<AssociatedIndexesDto> associatedIndexes = documentClassAssociation.getAssociatedIndexes().stream()
                .map(AssociatedIndexesDto::fromEntity)
                .collect(Collectors.toList());

        List<DisplayedIndexDto> displayedIndexes = documentClassAssociation.getDisplayedChildIndexes()
                .stream()
                .map(this::toDisplayedIndexDto)
                .collect(Collectors.toList());

        String translatedParentClassName = documentClassService
                .getDocumentClassTranslation(documentClassAssociation.getParentClass().getId(), TranslatedFieldType.NAME);
        String translatedChildClassName = documentClassService
                .getDocumentClassTranslation(documentClassAssociation.getChildClass().getId(), TranslatedFieldType.NAME);

        return DocumentClassAssociationDto.builder()
                .id(documentClassAssociation.getId())
                .parentClassId(documentClassAssociation.getParentClass().getId())
                .parentClassName(translatedParentClassName)
                .childClassId(documentClassAssociation.getChildClass().getId())
                .childClassName(translatedChildClassName)
                .associatedIndexes(associatedIndexes)
                .displayedIndexes(displayedIndexes)
                .separator(documentClassAssociation.getSeparator())
                .associateOnEmptyValues(documentClassAssociation.isAssociateOnEmptyValues())
                .build();
    }

    /**
     * Summary for a document on the parent side of the association: the associated class is the
     * child class, and the count is the total number of child documents linked to documentId.
     */
    public AssociatedDocumentsDto getParentSideAssociatedDocumentsDto(DocumentClassAssociation association,
                                                                      Long documentId,
                                                                      Long parentDocumentClassId,
                                                                      String userName) {
        Long associatedDocumentClassId = association.getChildClass().getId();

        // The four nulls leave the optional arguments of the service call unset. Only the total is
        // kept, narrowed from the result's type to int.
        int documentsCount = (int) documentClassAssociationService.getAssociatedDocumentsFromClass(
                parentDocumentClassId,
                documentId,
                associatedDocumentClassId,
                association.getId(),
                null,
                null,
                null,
                null,
                userName).getTotal();
        String associatedDocumentClassName = documentClassService.getDocumentClassTranslation(associatedDocumentClassId, TranslatedFieldType.NAME);

        // On the parent side, the columns are exactly the displayed child indexes configured on
        // the association.
        List<DisplayedIndexDto> displayedIndexes = association.getDisplayedChildIndexes()
                .stream()
                .map(this::toDisplayedIndexDto)
                .collect(Collectors.toList());

        return AssociatedDocumentsDto.builder()
                .documentClassId(associatedDocumentClassId)
                .associationId(association.getId())
                .documentClassName(associatedDocumentClassName)
                .documentsCount(documentsCount)
                .displayedIndexes(displayedIndexes)
                .build();
    }

    /**
     * Mirror of the parent-side builder for a document on the child side. The associated class is
     * the parent class, and its columns come either from a matching entry in parentDtos or from
     * all indexes of that class.
     */
    public AssociatedDocumentsDto getChildSideAssociatedDocumentsDto(DocumentClassAssociation association,
                                                                     Long documentId,
                                                                     Long childDocumentClassId,
                                                                     String userName,
                                                                     List<AssociatedDocumentsDto> parentDtos) {
        Long associatedDocumentClassId = association.getParentClass().getId();

        int documentsCount = (int) documentClassAssociationService.getAssociatedDocumentsFromClass(
                childDocumentClassId,
                documentId,
                associatedDocumentClassId,
                association.getId(),
                null,
                null,
                null,
                null,
                userName).getTotal();
        String associatedDocumentClassName = documentClassService.getDocumentClassTranslation(associatedDocumentClassId, TranslatedFieldType.NAME);

        // A parent-side summary for the same class id already carries configured columns. If
        // several match, the first one in list order wins.
        Optional<AssociatedDocumentsDto> parentAssociatedDocumentsDtoOptional = parentDtos.stream()
                .filter(parentDto -> parentDto.getDocumentClassId().equals(associatedDocumentClassId))
                .findFirst();

        List<DisplayedIndexDto> displayedIndexes;
        if (parentAssociatedDocumentsDtoOptional.isPresent()) {
            displayedIndexes = parentAssociatedDocumentsDtoOptional.get().getDisplayedIndexes();
        } else {
            // With no parent-side summary to copy, every index of the parent class is listed. Its
            // ordinal is taken from the index's own orderId rather than from any association
            // setting.
            displayedIndexes = documentClassIndexFinder.findByDocumentClass(associatedDocumentClassId).stream()
                    .map(this::toDisplayedIndexDto)
                    .collect(Collectors.toList());
        }

        return AssociatedDocumentsDto.builder()
                .documentClassId(associatedDocumentClassId)
                .associationId(association.getId())
                .documentClassName(associatedDocumentClassName)
                .documentsCount(documentsCount)
                .displayedIndexes(displayedIndexes)
                .build();
    }

    /**
     * Copies the document into a DTO and sets a translated name on each of its IndexInfo entries
     * in place, with one translation lookup per index. The associated-documents count is set to
     * zero here rather than computed.
     */
    public DocumentDto toDocumentDto(WfDocument wfDocument, String userName) {
        DocumentDto dto = DocumentDto.fromDocument(wfDocument);

        List<IndexInfo> indexes = dto.getIndexes();
        for (IndexInfo indexInfo : indexes) {
            indexInfo.setTranslatedName(documentClassService.getDocumentClassIndexTranslation(indexInfo.getId(), TranslatedFieldType.NAME));
        }

        int docCount = 0;
        dto.setAssociatedDocumentsCount(docCount);
        return dto;
    }

    /**
     * Resolves one parent/child id pair. Each id is looked up only within its own class, so an id
     * that belongs to the other class, or to no class, fails with the "does not exist" message.
     */
    private AssociatedIndexes mapAssociatedIndexesFromDto(AssociatedIndexesDto associatedIndextesDto,
                                                          DocumentClass parentClass,
                                                          DocumentClass childClass,
                                                          DocumentClassAssociation documentClassAssociation) {
        DocumentClassIndex parentClassIndex = parentClass.getIndexes().stream()
                .filter(index -> index.getId().equals(associatedIndextesDto.getParentIndexId()))
                .findAny()
                .orElseThrow(() -> new ServiceException(
                        messageHelper.getMessage("Indeks_klasy_dokumentu_nie_istnieje", associatedIndextesDto.getParentIndexId())
                ));

        DocumentClassIndex childClassIndex = childClass.getIndexes().stream()
                .filter(index -> index.getId().equals(associatedIndextesDto.getChildIndexId()))
                .findAny()
                .orElseThrow(() -> new ServiceException(
                        messageHelper.getMessage("Indeks_klasy_dokumentu_nie_istnieje", associatedIndextesDto.getChildIndexId())
                ));

        // Linked indexes must share a type. For example, a parent text index paired with a child
        // date index is rejected, and both sides are quoted as "name: type" in the message.
        if (!parentClassIndex.getType().equals(childClassIndex.getType())) {
            throw new ServiceException(messageHelper.getMessage(
                    "Indeksy_powinny_byc_tego_samego_typu",
                    "%s: %s".formatted(parentClassIndex.getTranslatedName(), parentClassIndex.getType()),
                    "%s: %s".formatted(childClassIndex.getTranslatedName(), childClassIndex.getType())
            ));
        }

        // The row id is taken from the DTO, so an existing row keeps its id on update, while a
        // null id marks a new row.
        return AssociatedIndexes.builder()
                .id(associatedIndextesDto.getId())
                .parentIndex(parentClassIndex)
                .childIndex(childClassIndex)
                .documentClassAssociation(documentClassAssociation)
                .build();
    }

    /**
     * The displayed index is fetched by id through DocumentClassIndexFinder rather than from the
     * child class's index list. The ordinal number is copied from the request unchanged.
     */
    private DisplayedIndex toDisplayedIndex(DisplayedIndexDto displayedIndexDto,  DocumentClassAssociation documentClassAssociation) {
        return DisplayedIndex.builder()
                .id(displayedIndexDto.getId())
                .index(documentClassIndexFinder.get(displayedIndexDto.getIndexId()))
                .ordinalNumber(displayedIndexDto.getOrdinalNumber())
                .documentClassAssociation(documentClassAssociation)
                .build();
    }

    /**
     * Used when no DisplayedIndex row exists. The id stays null, and the ordinal is the index's
     * orderId narrowed to int.
     */
    private DisplayedIndexDto toDisplayedIndexDto(DocumentClassIndex index) {
        return DisplayedIndexDto.builder()
                .id(null)
                .indexId(index.getId())
                .ordinalNumber(index.getOrderId().intValue())
                .indexName(documentClassService.getDocumentClassIndexTranslation(index.getId(), TranslatedFieldType.NAME))
                .build();
    }

    /**
     * Used for stored DisplayedIndex rows: it keeps the row id and the configured ordinal, and
     * translates the name of the referenced index.
     */
    private DisplayedIndexDto toDisplayedIndexDto(DisplayedIndex displayedIndex) {
        return DisplayedIndexDto.builder()
                .id(displayedIndex.getId())
                .indexId(displayedIndex.getIndex().getId())
                .ordinalNumber(displayedIndex.getOrdinalNumber())
                .indexName(documentClassService.getDocumentClassIndexTranslation(displayedIndex.getIndex().getId(), TranslatedFieldType.NAME))
                .build();
    }
}
