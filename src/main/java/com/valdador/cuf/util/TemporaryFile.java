/*
 * Creates temporary files in a chosen directory, which defaults to the configured working
 * directory. The directory is created first if it is missing. The shorter overloads feed into the
 * three-argument version.
 */
package com.valdador.cuf.util;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class TemporaryFile {

    public static File create() throws IOException {
        return create("temp_", null);
    }

    public static File create(String prefix, String suffix) throws IOException {
        String workingDirectory = SystemProperties.getString(DefinedSystemParameter.WORKING_DIRECTORY);
        return create(prefix, suffix, workingDirectory);
    }

    /**
     * A null or blank dirPath falls back to the working directory. For example, create("log",
     * ".txt", " ") writes into it.
     */
    public static File create(String prefix, String suffix, String dirPath) throws IOException {
        String workingDirectory = SystemProperties.getString(DefinedSystemParameter.WORKING_DIRECTORY);
        File dir = new File(get(dirPath, workingDirectory));
        // Creates missing parent directories as well.
        FileUtils.forceMkdir(dir);
        // A null suffix gives ".tmp". A prefix under three characters throws
        // IllegalArgumentException.
        return File.createTempFile(prefix, suffix, dir);
    }

    private static String get(String value, String defaultValue) {
        return StringUtils.isNotBlank(value) ? value : defaultValue;
    }
}
