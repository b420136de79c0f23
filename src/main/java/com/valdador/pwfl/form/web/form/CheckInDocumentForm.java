package com.valdador.pwfl.form.web.form;

import org.springframework.web.multipart.MultipartFile;

import lombok.Getter;
import lombok.Setter;

/** A changed document sent back (checked in) as the new version of the checked-out file parentFileId. */
@Getter
@Setter
public class CheckInDocumentForm {
	private MultipartFile file;
	private Long parentFileId;
	private String description;
	private String comment;
	private String processId;
	private String activityId;
}
