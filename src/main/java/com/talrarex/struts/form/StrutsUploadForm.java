package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Struts form of adding a file to the archive from an activity: the activity and process, the document class, the index values, the file and its description.
 */
public class StrutsUploadForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String activityId;
	private String processKey;
	private String docclassId;
	private String values;
	private FormFile theFile;
	private String description;
	private String asNewVersion;

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getDocclassId() {
		return docclassId;
	}

	public void setDocclassId(String docclassId) {
		this.docclassId = docclassId;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public FormFile getTheFile() {
		return theFile;
	}

	public void setTheFile(FormFile theFile) {
		this.theFile = theFile;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The "save as a new version" checkbox: "on" when ticked. */
	public String getAsNewVersion() {
		return asNewVersion;
	}

	public void setAsNewVersion(String asNewVersion) {
		this.asNewVersion = asNewVersion;
	}

	/** What keeps the upload from going on, as a text for the user: no file chosen, or an empty one; "" when nothing. */
	public String validateForm() {
		if (theFile == null || theFile.getFileName() == null || theFile.getFileName().trim().isEmpty()
				|| theFile.getFileSize() <= 0) {
			return com.valdador.pwfl.i18n.MessageHelper.getMessage("Nie_wybrano_pliku");
		}
		return "";
	}

}
