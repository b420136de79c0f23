package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.workflow.process.search.IndexFilter;

import java.util.List;
import java.util.Map;

/**
 * Finds processes, above all by the values of their indexes.
 */
public interface ProcessFinder {

    List<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, String... joins);

    List<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters, String... joins);

    CountedResult<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start,
            Integer limit, String... joins);

    /** @param indexes index name to the value it must equal */
    List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, String... joins);

    List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, List<Sorter> sorters, String... joins);

    CountedResult<Process> findByIndexes(String processDefId, Map<String, Object> indexes, List<Sorter> sorters, Integer start,
            Integer limit, String... joins);

    /** @return the ids of the processes whose indexes equal the given values */
    List<String> findProcessIdsByIndexes(String processDefId, Map<String, Object> indexes);

    List<Process> findByProcessDefinitionId(String processDefId);

    String findProcessIdByActivityId(String activityId);
}
