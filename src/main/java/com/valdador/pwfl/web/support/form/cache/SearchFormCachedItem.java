package com.valdador.pwfl.web.support.form.cache;

import java.util.List;

/**
 * A view's search form kept in the user's session under its search id: the form model (JSON, Base64 of
 * UTF-8), the process ids of the last results and what the results page allows.
 */
public record SearchFormCachedItem(String encodedSearchForm, List<String> resultProcessIds, SearchResultActions searchResultActions) {
}
