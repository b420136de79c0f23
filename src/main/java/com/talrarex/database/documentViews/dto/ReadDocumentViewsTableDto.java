package com.talrarex.database.documentViews.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document view as the administration reads it: its stored values (flags and numbers as text) and the names of
 * its document class, user, process and task in the user's language.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadDocumentViewsTableDto {

    private Long id;
    private String documentViewName;
    private String documentViewDesc;
    private String procDefId;
    private String procName;
    private String taskDefId;
    private String taskName;
    private String userId;
    private String userName;
    private Long docClassId;
    private String docClassName;
    private String isDescending;
    private String amount;
    private String regex;
    private String showOn;
    private String displayByOffice365;
    private String displayByGoogleDocs;
}
