package com.valdador.pwfl.cache;

/** The caches of the program, each made once by {@link CacheFactory}. */
public enum SystemCacheId {
    SEARCH_RESULT_META_CACHE,
    ADVANCED_ACTIVITY_EXPORT_CACHE,
    DOCUMENT_CLASS_SEARCH_EXPORT_CACHE,
    DOCUMENT_LINKS_SEARCH_EXPORT_CACHE,
    PROCESS_GENERATION_HANDLE_CACHE,
    PROCESS_MAP_CACHE,
    WORD_TEMPLATE_SERVICE_DOCUMENT_CACHE,
    XPDL_CACHE
}
