package com.valdador.pwfl.workflow.process.search;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.valdador.pwfl.search.sql.SQLFilter;

/**
 * A condition on the index columns of a process type's index table, as the process finder puts it
 * into its native query. Read from JSON (the process finder's "filters") as a SimpleIndexFilter.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, defaultImpl = SimpleIndexFilter.class)
public interface IndexFilter extends SQLFilter {
}
