package com.valdador.pwfl.archive.util;

/**
 * The orders in which a process's or an activity's files are listed; the value is the property of
 * WfFile (or of its activityDocuments alias) that the file finders order by.
 */
public enum FileSorter {

    /** Newest file first. */
    DEFAULT_FILE_SORTER("fileDate"),
    /** In the order the files were attached to the process. */
    ATTACH_TO_PROCESS_DATE_SORTER("activityDocuments.date");

    private final String value;

    FileSorter(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
