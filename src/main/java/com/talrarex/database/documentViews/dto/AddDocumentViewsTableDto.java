package com.talrarex.database.documentViews.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A new document view as the administration sends it: for which process, task and user (empty: any), which files
 * (document class, name pattern, how many, newest first or not), where it shows (a DocumentViewDisplayLocation name)
 * and whether Office 365 or Google Docs may show them.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AddDocumentViewsTableDto {

    private String documentViewName;
    private String documentViewDesc;
    private String procDefId;
    private String taskDefId;
    private String userId;
    private Long docClassId;
    private Boolean descending;
    private Integer amount;
    private String regex;
    private String showOn;
    private Boolean displayByOffice365;
    private Boolean displayByGoogleDocs;
}
