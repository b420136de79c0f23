package com.valdador.pwfl.util;

import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages a list that is already in memory: a page is cut from it by offset and size, and the result
 * carries the size of the whole list.
 */
public final class Paginator<T> {

    private final List<T> all;

    private Paginator(List<T> all) {
        this.all = all;
    }

    public static <T> Paginator<T> forAll(List<T> all) {
        return new Paginator<>(all);
    }

    /**
     * The page of at most limit items starting at start. A null or negative start counts as 0; a
     * null or non-positive limit takes every item from start on.
     */
    public CountedResult<T> viewPageByOffset(Integer start, Integer limit) {
        int from = start == null || start < 0 ? 0 : Math.min(start, all.size());
        int to = limit == null || limit <= 0 ? all.size() : (int) Math.min((long) from + limit, all.size());
        return new CountedResult<>(all.size(), new ArrayList<>(all.subList(from, to)));
    }
}
