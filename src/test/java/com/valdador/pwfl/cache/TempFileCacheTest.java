/*
 * Puts one document into a temp file cache built with default config, then looks it up by the
 * returned id three times. A lookup with false leaves the entry, and a lookup with true makes that
 * read the last one.
 */
package com.valdador.pwfl.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.valdador.pwfl.cache.config.TempFileCacheConfig;

/** A generated document handed to the browser in a second request, and read once only. */
public class TempFileCacheTest {

    @Test
    public void aFileReadForTheLastTimeIsGoneAndAnUnknownIdFindsNothing() throws Exception {
        PlusWorkflowTempFileCache cache = new CacheFactory().createTempFileCache(SystemCacheId.WORD_TEMPLATE_SERVICE_DOCUMENT_CACHE,
                TempFileCacheConfig.builder().build());
        byte[] content = "document".getBytes(StandardCharsets.UTF_8);
        UUID id = cache.put(new ByteArrayInputStream(content));

        // A false lookup only checks that the entry is present and leaves it in place.
        assertTrue(cache.getStream(id.toString(), false).isPresent());
        // The content read back must match the bytes put in; the stream is closed before the next
        // lookup.
        try (InputStream in = cache.getStream(id.toString(), true).get().getOpenedInputStream()) {
            assertArrayEquals(content, IOUtils.toByteArray(in));
        }
        // After the final read, the same id finds nothing.
        assertFalse(cache.getStream(id.toString(), false).isPresent());
        // An id that is not a UUID gives an empty result rather than an exception.
        assertFalse(cache.getStream("not-an-id", false).isPresent());
    }
}
