/*
 * Lombok-generated data holder describing one stored upload result, with accessors, equality
 * methods and a builder for construction.
 */
package com.valdador.cuf.web.dto.archive;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DocumentUploadResult {
    private long id;
    private long documentId;
    private String description;
    private String fileName;
    private String systemFileName;
    private Date fileDate;
    private String path;
    private String uploader;
    private String fullPath;
    private long size;
}
