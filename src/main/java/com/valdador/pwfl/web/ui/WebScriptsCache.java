package com.valdador.pwfl.web.ui;

import org.springframework.stereotype.Component;

import ro.isdc.wro.cache.CacheKey;
import ro.isdc.wro.cache.CacheValue;
import ro.isdc.wro.cache.impl.LruMemoryCacheStrategy;

/**
 * Keeps the processed script groups in memory (least recently used dropped first), one entry per group, type and
 * minimization. {@link WebScriptsRegistry} clears it when the groups change.
 */
@Component
public class WebScriptsCache extends LruMemoryCacheStrategy<CacheKey, CacheValue> {
}
