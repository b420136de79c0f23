package com.valdador.cuf.io;

import java.io.File;

/**
 * Interface for reading and writing a file in a synchronous way.
 */
public interface FileSyncHelper {

    /**
     * Reads data from specific file in synchronous way.
     * 
     * @param directory
     *            source file path.
     * @return file content in byte array format.
     */
    byte[] readFile(File directory);

    /**
     * Writes a byte-array data to a specified file in a synchronous way.
     * 
     * @param directory
     *            target file path.
     * @param data
     *            bytes to write.
     */
    void writeFile(File directory, byte[] data);

    /**
     * Appends a byte-array data to a specified file in a synchronous way.
     * 
     * @param directory
     *            target file path.
     * @param data
     *            bytes to write.
     */
    void appendFile(File directory, byte[] data);
}
