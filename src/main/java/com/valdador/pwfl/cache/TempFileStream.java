package com.valdador.pwfl.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A file of a {@link PlusWorkflowTempFileCache}; one read and then removed when the cache was asked to. */
public class TempFileStream {

    private final File file;
    private final boolean deleteAfterRead;

    TempFileStream(File file, boolean deleteAfterRead) {
        this.file = file;
        this.deleteAfterRead = deleteAfterRead;
    }

    public long getSize() {
        return file.length();
    }

    /** The file's content; the caller closes the stream, which deletes a file read for the last time. */
    public InputStream getOpenedInputStream() throws IOException {
        return new FilterInputStream(new FileInputStream(file)) {
            @Override
            public void close() throws IOException {
                super.close();
                if (deleteAfterRead) {
                    file.delete();
                }
            }
        };
    }
}
