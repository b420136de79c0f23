package com.valdador.pwfl.web.controller.api.workflow.search.cache;

import lombok.Value;

/**
 * Class used for data connection between search query and search results.
 */

@Value
public class SearchResultMeta {
    /**
     * Immutable value whose equality covers both ids, so a set holds each process and activity
     * pair once.
     */
    String processId;
    String activityId;
}
