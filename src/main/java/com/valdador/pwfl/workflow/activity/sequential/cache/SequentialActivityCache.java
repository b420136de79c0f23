package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The sequences of activities a user goes through one after another, kept per key (e.g. the session)
 * and source: the activities of one range of a listing, with the provider that reads other ranges of it.
 */
@Component
public class SequentialActivityCache {

    private final Map<Object, Entry> entries = new ConcurrentHashMap<>();

    /** One cached range of a listing. */
    private static class Entry {
        private final SequentialActivityProvider provider;
        private final Integer start;
        private final Integer limit;
        private final List<SequentialActivity> activities;

        Entry(SequentialActivityProvider provider, Integer start, Integer limit, List<SequentialActivity> activities) {
            this.provider = provider;
            this.start = start;
            this.limit = limit;
            this.activities = activities;
        }
    }

    private static List<Object> id(Object key, SequentialCacheSourceType sourceType) {
        return java.util.Arrays.asList(key, sourceType);
    }

    public boolean isCached(Object key, SequentialCacheSourceType sourceType) {
        return entries.containsKey(id(key, sourceType));
    }

    public void invalidate(Object key, SequentialCacheSourceType sourceType) {
        entries.remove(id(key, sourceType));
    }

    /** Keeps the activities of the range (start, limit) under the key and source, replacing what was there. */
    public void cacheResults(Object key, SequentialCacheSourceType sourceType, SequentialActivityProvider provider, Integer start,
            Integer limit, List<SequentialActivity> activities) {
        entries.put(id(key, sourceType), new Entry(provider, start, limit, activities));
    }
}
