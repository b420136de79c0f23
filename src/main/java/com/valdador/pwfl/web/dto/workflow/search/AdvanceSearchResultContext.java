/*
 * Immutable bundle of what result rendering needs: the columns, search extras, group-acceptance
 * settings, and mode and export flags.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Through the builder, unset flags stay false and unset references stay null.
 */
@Value
@Builder
public class AdvanceSearchResultContext {
    List<AdvanceSearchResultColumnDto> advanceSearchResultColumns;
    AdvanceProcessSearchExtras advanceProcessSearchExtras;
    boolean isAdminMode;
    boolean isActivitySearch;
    boolean isCaptchaConfirmation;
    boolean showSearchResultOnResult;
    GroupAcceptanceContextDto groupAcceptanceContext;
    boolean showOnlyLatestActivityDetails;
    boolean enableDocumentZipExport;
    boolean showExportDocumentsOnlyUsedClassesOption;
}
