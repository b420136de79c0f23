package com.valdador.pwfl.cache.config;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;

/** How long a temporary file cache keeps a file after it was written. */
@Getter
@Builder
public class TempFileCacheConfig {
    @Builder.Default
    private final Duration expireAfterWrite = Duration.ofHours(1);
}
