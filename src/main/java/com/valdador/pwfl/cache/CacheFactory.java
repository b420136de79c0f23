/*
 * createCache wraps a Guava cache bounded by the config's maximum size and, when one is set, its
 * write expiry. createTempFileCache makes a fresh temporary directory on each call, plus a Guava
 * map from random ids to files in it. That map's removal listener deletes the file on any removal
 * except an explicit one.
 */
package com.valdador.pwfl.cache;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;

/** Makes the program's caches (in memory, Guava) and its temporary file caches. */
@Component
public class CacheFactory {

    public <K, V> PlusWorkflowCache<K, V> createCache(SystemCacheId id, DefaultCacheConfig<K, V> config) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().maximumSize(config.getMaximumSize());
        if (config.getExpireAfterWrite() != null) {
            // The Duration is passed in milliseconds, so 90 seconds becomes 90000.
            builder.expireAfterWrite(config.getExpireAfterWrite().toMillis(), TimeUnit.MILLISECONDS);
        }
        Cache<K, V> cache = builder.build();
        return new PlusWorkflowCache<>(id, cache);
    }

    public PlusWorkflowTempFileCache createTempFileCache(SystemCacheId id, TempFileCacheConfig config) {
        File directory;
        try {
            // XPDL_CACHE, for example, gives the prefix "plusworkflow-xpdl_cache-", to which the
            // JDK adds a random suffix.
            directory = Files.createTempDirectory("plusworkflow-" + id.name().toLowerCase() + "-").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // File.deleteOnExit removes only an empty directory, so files still in it at exit keep it
        // there.
        directory.deleteOnExit();
        Cache<java.util.UUID, File> files = CacheBuilder.newBuilder()
                .expireAfterWrite(config.getExpireAfterWrite().toMillis(), TimeUnit.MILLISECONDS)
                // an expired (or evicted) file is deleted; one removed on purpose is the remover's to delete
                .<java.util.UUID, File>removalListener(n -> {
                    // REPLACED counts as not explicit, so a file whose key is put again is deleted
                    // too.
                    if (n.getCause() != RemovalCause.EXPLICIT && n.getValue() != null) {
                        n.getValue().delete();
                    }
                })
                .build();
        return new PlusWorkflowTempFileCache(id, directory, files);
    }
}
