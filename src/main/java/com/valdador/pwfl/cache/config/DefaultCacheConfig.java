package com.valdador.pwfl.cache.config;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;

/** How long a cache keeps an entry after it was written (null: until it is removed) and how many it keeps. */
@Getter
@Builder
public class DefaultCacheConfig<K, V> {
    private final Duration expireAfterWrite;
    @Builder.Default
    private final long maximumSize = 10_000;
}
