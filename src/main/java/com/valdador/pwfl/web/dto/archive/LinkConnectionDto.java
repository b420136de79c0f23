/*
 * Converts a LinkConnection entity into a DTO that carries its id and mapped forms of its link,
 * link index, document class and document class index. Each of the four parts is mapped only when
 * the entity holds it; otherwise that DTO field is left null.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkDto;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.DocumentClassIndexMapper;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class LinkConnectionDto {

    private Long id;
    private LinkDto linkDto;
    private BasicLinkIndexDto linkIndexDto;
    private com.valdador.pwfl.web.dto.workflow.summary.DocumentClassDto documentClassDto;
    private DocumentClassIndexDto documentClassIndexDto;

    public static LinkConnectionDto fromEntity(LinkConnection linkConnection) {
        Link link = linkConnection.getLink();
        LinkIndex linkIndex = linkConnection.getLinkIndex();
        DocumentClass documentClass = linkConnection.getDocumentClass();
        DocumentClassIndex documentClassIndex = linkConnection.getDocumentClassIndex();
        // The mapper is fetched from the Spring context on every call, even when
        // documentClassIndex is null. So this method only works once that context is available.
        DocumentClassIndexMapper documentClassIndexMapper = SpringContext.getBean(DocumentClassIndexMapper.class);
        // The null checks let a connection that references only some of the four parts map
        // cleanly.
        return LinkConnectionDto.builder()
                .id(linkConnection.getId())
                .linkDto(link != null ? LinkDto.fromEntity(link) : null)
                .linkIndexDto(linkIndex != null ? BasicLinkIndexDto.fromEntity(linkIndex) : null)
                .documentClassDto(documentClass != null ? com.valdador.pwfl.web.dto.workflow.summary.DocumentClassDto.fromEntity(documentClass) : null)
                .documentClassIndexDto(documentClassIndex != null ? documentClassIndexMapper.toDocumentClassIndexDto(documentClassIndex) : null)
                .build();
    }

}
