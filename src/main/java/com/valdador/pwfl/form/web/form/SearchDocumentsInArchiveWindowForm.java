/*
 * Binds an archive search request: the document class, index values keyed by numeric id, process
 * and activity ids, sort field and direction, and which index names to show.
 */
package com.valdador.pwfl.form.web.form;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SearchDocumentsInArchiveWindowForm {
    private Long documentClassId;
    private Map<Long,Object> indexes;
    private String processId;
    private String activityId;
    private String sortBy;
    private String sortDirection;
    private List<String> displayedIndexNames;
}
