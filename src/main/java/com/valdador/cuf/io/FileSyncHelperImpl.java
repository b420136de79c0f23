/*
 * Reads, overwrites and appends whole files while holding both a process-wide lock and a file
 * lock. Each operation first takes the static JVM_LOCK, so every read and write through any
 * instance in this JVM runs one at a time, even on different files. It then takes a shared file
 * lock for reading or an exclusive one for writing. Failures are logged and rethrown as
 * RuntimeException. The finally blocks close the channel, then the stream, and release JVM_LOCK
 * last.
 */
package com.valdador.cuf.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FileSyncHelperImpl implements FileSyncHelper {

    @Override
    public byte[] readFile(File directory) {
        FileChannel fc = null;
        FileInputStream fis = null;

        // File locks are held per JVM, so threads of this JVM take turns here first.
        JVM_LOCK.lock();
        try {
            fis = new FileInputStream(directory);
            fc = fis.getChannel();

            // A shared lock covering every byte position. If reading throws before release,
            // closing the channel in the finally block also releases the lock.
            FileLock fl = fc.lock(0, Long.MAX_VALUE, true);

            byte[] bytes = IOUtils.toByteArray(fis);

            fl.release();

            return bytes;

        } catch (Exception e) {
            log.error(e, e);
            throw new RuntimeException(e);
        } finally {
            // The nested finally unlocks JVM_LOCK even when a close throws. A close failure thrown
            // here replaces any exception from the body.
            try {
                closeChannel(fc);
                closeStream(fis);
            } finally {
                JVM_LOCK.unlock();
            }
        }
    }

    @Override
    public void writeFile(File directory, byte[] data) {
        writeFile(directory, data, false);
    }

    @Override
    public void appendFile(File directory, byte[] data) {
        writeFile(directory, data, true);
    }

    private void writeFile(File directory, byte[] data, boolean append) {
        FileChannel fc = null;
        FileOutputStream fos = null;

        JVM_LOCK.lock();
        try {
            // opened in append mode so the file is not truncated before the lock is acquired
            fos = new FileOutputStream(directory, true);

            fc = fos.getChannel();

            FileLock fl = fc.lock();
            if (!append) {
                // Truncation happens only while the exclusive lock is held. Because the stream is
                // in append mode, each write goes to the current end of the file, which is 0 after
                // truncation.
                fc.truncate(0);
            }

            fos.write(data);

            fl.release();

        } catch (Exception e) {
            log.error(e, e);
            throw new RuntimeException(e);

        } finally {
            try {
                closeChannel(fc);

                closeStream(fos);
            } finally {
                JVM_LOCK.unlock();
            }
        }
    }

    private void closeStream(InputStream fis) {
        if (fis == null) {
            return;
        }
        try {
            fis.close();
        } catch (IOException e) {
            log.error(e, e);
            throw new RuntimeException(e);
        }
    }

    private void closeChannel(FileChannel fc) {
        if (fc == null) {
            return;
        }
        try {
            fc.close();
        } catch (IOException e) {
            log.error(e, e);
            throw new RuntimeException(e);
        }
    }

    private void closeStream(FileOutputStream fos) {
        if (fos == null) {
            return;
        }
        try {
            fos.close();
        } catch (IOException e) {
            log.error(e, e);
            throw new RuntimeException(e);
        }
    }

    private static final Logger log = Logger.getLogger(FileSyncHelperImpl.class);

    private static final ReentrantLock JVM_LOCK = new ReentrantLock();
}
