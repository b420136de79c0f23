package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.List;

/**
 * Reads another range (from start, at most limit) of the listing a cached sequence came from.
 */
@FunctionalInterface
public interface SequentialActivityProvider {

    List<SequentialActivity> getActivities(Integer start, Integer limit);
}
