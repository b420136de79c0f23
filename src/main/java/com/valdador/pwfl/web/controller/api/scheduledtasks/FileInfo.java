/*
 * Holds one file's id, name, raw content bytes and an uploaded flag, with getters, setters and two
 * constructors.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FileInfo {

    private Long fileId;
    private String fileName;
    private byte[] content;
    private boolean isUploaded;
}
