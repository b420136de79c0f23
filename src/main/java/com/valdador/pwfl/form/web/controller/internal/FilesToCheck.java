/*
 * Pairs a document class id with a list of file name-and-size entries to check.
 */
package com.valdador.pwfl.form.web.controller.internal;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FilesToCheck {
    private Long documentClassId;
    private List<FileMetaData> files;
}
