/*
 * Carries a link index between the entity and the web layer. It maps LinkIndex both ways and
 * splits the stored values text into separate options.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LinkIndexDto {
    private Long id;
    private Long linkId;
    private String indexName;
    private String translatedIndexName;
    private String indexDescription;
    private String indexType;
    private String indexTypeName;
    private String indexValues;
    private Long indexOrder;

    // Helpers
    public String[] getValues() {
        // With no values text, the result is an empty array rather than null.
        if (indexValues == null) return new String[0];
        // Newline is tried first, and comma only when that gives at most one piece. So "a\nb" and
        // "a,b" both give [a, b], but "a,b\nc" gives ["a,b", "c"]. Pieces are not trimmed, and ""
        // gives one empty element.
        String[] values = indexValues.split("\n");
        if (values.length <= 1) {
            values = indexValues.split(",");
        }
        return values;
    }

    // Mappers
    public static LinkIndexDto from(LinkIndex linkIndex) {
        LinkService linkService = ServiceFactory.getLinkService();
        // The description is defaulted to an empty string here, so a DTO built by this method can
        // pass back through toEntity's trim() calls.
        return LinkIndexDto.builder()
                .id(linkIndex.getId())
                .linkId(linkIndex.getLink().getId())
                .indexName(linkIndex.getName())
                .translatedIndexName(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.NAME))
                .indexDescription(StringUtils.defaultString(linkIndex.getDescription()))
                .indexType(linkIndex.getType())
                .indexTypeName(linkIndex.getIndexTypeName())
                .indexValues(linkIndex.getValues())
                .indexOrder(linkIndex.getOrder())
                .build();
    }

    /**
     * Calls trim() on indexName, indexDescription and indexValues, so all three must be non-null.
     * The link comes from the linkId argument, not from dto.linkId.
     */
    public static LinkIndex toEntity(LinkIndexDto dto, Long linkId) {
        LinkService linkService = ServiceFactory.getLinkService();
        return LinkIndex.builder()
                .id(dto.getId())
                .link(linkService.getLink(linkId))
                .name(dto.getIndexName().trim())
                .description(dto.getIndexDescription().trim())
                .type(dto.getIndexType())
                .values(dto.getIndexValues().trim())
                .order(dto.getIndexOrder())
                .build();
    }
}
