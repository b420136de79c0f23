/*
 * Keeps, for each search id, the set of process and activity id pairs that a search produced, so
 * later requests can reuse those results without running the query again. Results are stored with
 * cache and read back through three getters. Each getter throws SearchCriteriaNotCachedException
 * when the id is absent or its entry has expired. removeFromCache drops an entry before it would
 * expire.
 */
package com.valdador.pwfl.web.controller.api.workflow.search.cache;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.web.controller.api.workflow.search.cache.exception.SearchCriteriaNotCachedException;

import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SearchResultMetaCache {

    private final PlusWorkflowCache<String, Set<SearchResultMeta>> searchResultMetaCache;

    @Autowired
    public SearchResultMetaCache(CacheFactory cacheFactory) {
        // Entries are configured to expire ten minutes after they are written, so a cached result
        // has a fixed lifetime from the moment cache stores it.
        DefaultCacheConfig<String, Set<SearchResultMeta>> cacheConfig = DefaultCacheConfig.<String, Set<SearchResultMeta>>builder()
                .expireAfterWrite(Duration.ofMinutes(10))
                .build();
        searchResultMetaCache = cacheFactory.createCache(SystemCacheId.SEARCH_RESULT_META_CACHE, cacheConfig);
    }

    public void cache(String searchId, Set<SearchResultMeta> searchResultMetas) {
        // A second call with the same searchId replaces the earlier set instead of merging with
        // it.
        searchResultMetaCache.put(searchId, searchResultMetas);
    }

    public Set<String> getCachedProcesses(String searchId) throws SearchCriteriaNotCachedException {
        Set<SearchResultMeta> searchResultMetas = searchResultMetaCache.getIfPresent(searchId);

        validateSearchCriteriaCached(searchResultMetas, searchId);

        // Duplicates collapse into one: the pairs (p1,a1) and (p1,a2) give {p1} here, while
        // getCachedActivities on the same pairs gives {a1,a2}.
        return searchResultMetas.stream()
                .map(SearchResultMeta::getProcessId)
                .collect(Collectors.toSet());
    }

    public Set<String> getCachedActivities(String searchId) throws SearchCriteriaNotCachedException {
        Set<SearchResultMeta> searchResultMetas = searchResultMetaCache.getIfPresent(searchId);

        validateSearchCriteriaCached(searchResultMetas, searchId);

        return searchResultMetas.stream()
                .map(SearchResultMeta::getActivityId)
                .collect(Collectors.toSet());
    }

    public Set<SearchResultMeta> getCachedSearchMeta(String searchId) throws SearchCriteriaNotCachedException {
        Set<SearchResultMeta> searchResultMetas = searchResultMetaCache.getIfPresent(searchId);

        validateSearchCriteriaCached(searchResultMetas, searchId);
        return searchResultMetas;
    }

    public void removeFromCache(String searchId) {
        searchResultMetaCache.invalidate(searchId);
    }

    private void validateSearchCriteriaCached(Set<SearchResultMeta> searchResultMetas, String searchId) {
        // A null from getIfPresent covers both an id that was never cached and one that has
        // expired, so callers get the same exception for both cases.
        if (searchResultMetas == null) {
            log.info("Nie znaleziono w cache wpisu dla searchId: " + searchId);
            throw new SearchCriteriaNotCachedException();
        }
    }
}
