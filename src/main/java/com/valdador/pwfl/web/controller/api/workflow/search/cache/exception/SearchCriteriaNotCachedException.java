package com.valdador.pwfl.web.controller.api.workflow.search.cache.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** The results of a search are no longer cached (never cached, expired or removed); the search must run again. */
@ResponseStatus(HttpStatus.GONE)
public class SearchCriteriaNotCachedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SearchCriteriaNotCachedException() {
        super("Search results are not cached");
    }
}
