package com.valdador.pwfl.web.filter.urllist;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.http.HttpMethod;

/**
 * One entry of a filter's URL list: the URL (a trailing "*" matches any URL that starts with the part before it),
 * the request parameters allowed on it (an empty list allows every parameter) and the HTTP methods it is for
 * (an empty list means every method).
 */
@Getter
@AllArgsConstructor
public class UrlListItem {

    private final String url;
    private final List<String> parameters;
    private final List<HttpMethod> methods;

    /** An entry for every method and parameter of the URL. */
    public static UrlListItem basicUrlItem(String url) {
        return new UrlListItem(url, new ArrayList<>(), new ArrayList<>());
    }
}
