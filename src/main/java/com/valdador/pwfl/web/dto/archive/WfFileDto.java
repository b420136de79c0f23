/*
 * Web-layer copy of a stored file's fields, filled by fromEntity, which reads each WfFile property
 * and passes it to the matching setter on a new instance.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.workflow.activity.ActivityDocument;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class WfFileDto {

	/**
	 * Being a primitive long, id reads 0 on an instance made with the no-argument constructor
	 * until fromEntity or setId assigns it.
	 */
	private long id;
	private DocumentClass documentClass;
	private String description;
	private boolean compressed;
	private boolean encrypted;
	private String fileName;
	private Date fileDate;
	private String uploader;
	private long size;
	private String oneDriveItemId;
	private String googleDriveFileId;
	private UUID guid;
	private WfFileVersion version;
	private Set<ActivityDocument> activityDocuments;

	/**
	 * A null file throws NullPointerException at the first getter call. Nested objects such as
	 * documentClass, version and activityDocuments are passed straight through from the entity's
	 * getters.
	 */
	public static WfFileDto fromEntity(WfFile file) {
		WfFileDto dto = new WfFileDto();
		dto.setId(file.getId());
		dto.setDocumentClass(file.getDocumentClass());
		dto.setDescription(file.getDescription());
		dto.setCompressed(file.isCompressed());
		dto.setEncrypted(file.isEncrypted());
		dto.setFileName(file.getFileName());
		dto.setFileDate(file.getFileDate());
		dto.setUploader(file.getUploader());
		dto.setSize(file.getSize());
		dto.setOneDriveItemId(file.getOneDriveItemId());
		dto.setGoogleDriveFileId(file.getGoogleDriveFileId());
		dto.setGuid(file.getGuid());
		dto.setVersion(file.getVersion());
		dto.setActivityDocuments(file.getActivityDocuments());

		return dto;
	}

}
