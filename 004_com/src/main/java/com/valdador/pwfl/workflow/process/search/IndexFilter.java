package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.search.sql.SQLFilter;

/**
 * A condition on the index columns of a process type's index table, as the process finder puts it
 * into its native query.
 */
public interface IndexFilter extends SQLFilter {
}
