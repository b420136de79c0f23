package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.search.sql.SQLFilter;

/**
 * A condition on the index table of a document class (pm_idx000&lt;classId&gt;, alias idx) of a
 * document search.
 */
public interface IndexFilter extends SQLFilter {
}
