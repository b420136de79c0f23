/*
 * Binds a multi-file upload request: the files, their document class, process and activity ids,
 * index values keyed by numeric id, a description and a save-as-new-version flag.
 */
package com.valdador.pwfl.form.web.form;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
public class DocumentsUploadForm {
    private List<MultipartFile> files;
    private Long documentClassId;
    private String processId;
    private String activityId;
    private Map<Long,Object> indexes;
    private String description;
    private boolean saveAsNewVersion;
}
