/*
 * Flattens an archived document into its file id and name, its class, a Base64 form of the id, and
 * the values of the chosen indexes keyed by index name. The fromDocument method reads these from
 * the document's file and passes the index list to getDisplayedIndexesValues.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;
import java.util.Map;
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
public class AssociatedDocumentDto {

    private Long id;
    private Long documentClassId;
    private String name;
    private String documentClassName;
    private String encodedFileId;
    private Map<String, Object> displayedIndexes;

    /**
     * Both id and encodedFileId come from the file's id rather than the document's; the encoding
     * is applied to the id's decimal string.
     */
    public static AssociatedDocumentDto fromDocument(WfDocument document, List<DisplayedIndex> displayedIndexes) {
        return AssociatedDocumentDto.builder()
                .id(document.getFile().getId())
                .documentClassId(document.getDocumentClassId())
                .name(document.getFile().getFileName())
                .documentClassName(document.getFile().getDocumentClass().getName())
                .encodedFileId(Tools.encodeStringBase64(String.valueOf(document.getFile().getId())))
                .displayedIndexes(getDisplayedIndexesValues(document, displayedIndexes))
                .build();
    }

    /**
     * Index values are looked up on the document by index id. Collectors.toMap throws
     * IllegalStateException when two indexes share a name, and it throws NullPointerException on a
     * null value.
     */
    private static Map<String, Object> getDisplayedIndexesValues(final WfDocument document, List<DisplayedIndex> displayedIndexes) {
        return displayedIndexes.stream()
                .collect(Collectors.toMap(x -> x.getIndex().getName(), x -> document.getIndexById(x.getIndex().getId()).getValue()));
    }

}
