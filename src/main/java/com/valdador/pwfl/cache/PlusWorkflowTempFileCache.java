package com.valdador.pwfl.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.UUID;

import com.google.common.cache.Cache;

/**
 * Files kept for a while under a random id (exports and generated documents that the browser fetches in
 * a second request), in a directory of their own under the system's temporary directory. A file that
 * expires is deleted.
 */
public class PlusWorkflowTempFileCache {

    private final SystemCacheId id;
    private final File directory;
    private final Cache<UUID, File> files;

    PlusWorkflowTempFileCache(SystemCacheId id, File directory, Cache<UUID, File> files) {
        this.id = id;
        this.directory = directory;
        this.files = files;
    }

    public SystemCacheId getId() {
        return id;
    }

    /** Stores the stream's content (the caller closes the stream); its id. */
    public UUID put(InputStream content) throws IOException {
        UUID key = UUID.randomUUID();
        File file = new File(directory, key.toString());
        Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        files.put(key, file);
        return key;
    }

    /**
     * The file of that id; empty when the id is unknown, malformed or expired. With remove the id is
     * forgotten now and the file deleted once its stream is closed.
     */
    public Optional<TempFileStream> getStream(String id, boolean remove) {
        UUID key;
        try {
            key = UUID.fromString(id);
        } catch (IllegalArgumentException | NullPointerException e) {
            return Optional.empty();
        }
        File file = files.getIfPresent(key);
        if (file == null || !file.isFile()) {
            return Optional.empty();
        }
        if (remove) {
            files.asMap().remove(key);
        }
        return Optional.of(new TempFileStream(file, remove));
    }

    /** Forgets the id and deletes its file. */
    public void invalidate(String id) {
        File file = files.asMap().remove(UUID.fromString(id));
        if (file != null) {
            file.delete();
        }
    }

    // ---- lists of values (such as the file ids to print) kept for the request that fetches them

    /** Stores the list (its values serialisable, as Long or String are); its id. */
    public UUID putDto(java.util.List<?> values) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(new java.util.ArrayList<Object>(values));
            return put(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The list stored under the id, its values of the type; empty when the id is unknown or expired. */
    public <T> Optional<java.util.List<T>> getDtoList(UUID id, Class<T> type) {
        File file = files.getIfPresent(id);
        if (file == null || !file.isFile()) {
            return Optional.empty();
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(file))) {
            java.util.List<T> values = new java.util.ArrayList<>();
            for (Object value : (java.util.List<?>) in.readObject()) {
                values.add(type.cast(value));
            }
            return Optional.of(values);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("The list " + id + " cannot be read", e);
        }
    }

    /** Forgets the id and deletes its file. */
    public void invalidate(UUID id) {
        invalidate(id.toString());
    }
}
