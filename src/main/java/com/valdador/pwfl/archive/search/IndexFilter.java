package com.valdador.pwfl.archive.search;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.valdador.pwfl.search.sql.SQLFilter;

/**
 * A condition on the index table of a document class (pm_idx000&lt;classId&gt;, alias idx) of a
 * document search. Read from JSON (the document finder's "filters") as a SimpleIndexFilter.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, defaultImpl = SimpleIndexFilter.class)
public interface IndexFilter extends SQLFilter {
}
