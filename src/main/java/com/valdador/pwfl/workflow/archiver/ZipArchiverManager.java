package com.valdador.pwfl.workflow.archiver;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Compresses the files of document classes that are set to compress, and uncompresses them when
 * they are read. A compressed file is a zip archive with the file as its one entry, and the file
 * is marked compressed.
 */
public class ZipArchiverManager {

    private ZipArchiverManager() {
    }

    /**
     * @return the stream compressed when the document class compresses (the file is then marked
     *         compressed), else the stream itself
     */
    public static InputStream compress(InputStream is, DocumentClass dc, WfFile file) throws IOException {
        if (!dc.isCompressing()) {
            return is;
        }
        File tmp = File.createTempFile("pwfl-zip", ".zip");
        try (OutputStream fos = new FileOutputStream(tmp); ZipOutputStream zos = new ZipOutputStream(fos)) {
            zos.setLevel(Deflater.BEST_COMPRESSION);
            zos.putNextEntry(new ZipEntry(entryName(file)));
            IOUtils.copy(is, zos);
            zos.closeEntry();
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            throw e;
        } finally {
            IOUtils.closeQuietly(is);
        }
        file.setCompressed(true);
        return new DeletingFileInputStream(tmp);
    }

    /**
     * @param is the stream of the stored file
     * @return the file's content: the archive's entry for a compressed file, else the stream itself
     */
    public static InputStream uncompress(InputStream is, WfFile file) throws IOException {
        if (!file.isCompressed()) {
            return is;
        }
        ZipInputStream zis = new ZipInputStream(is);
        if (zis.getNextEntry() == null) {
            zis.close();
            throw new IOException("Empty archive for file " + file.getSystemFileName());
        }
        return zis;
    }

    private static String entryName(WfFile file) {
        return StringUtils.isNotBlank(file.getFileName()) ? FilenameUtils.getName(file.getFileName()) : "file";
    }

    /** Reads a temporary file and deletes it when closed. */
    private static class DeletingFileInputStream extends FilterInputStream {

        private final File file;

        DeletingFileInputStream(File file) throws IOException {
            super(new FileInputStream(file));
            this.file = file;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                file.delete();
            }
        }
    }
}
