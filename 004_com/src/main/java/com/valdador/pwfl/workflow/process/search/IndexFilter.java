package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.search.sql.SQLFilter;

/**
 * A condition on the process index table of a process definition (alias "idx"), for the process
 * finder's queries.
 */
public interface IndexFilter extends SQLFilter {
}
