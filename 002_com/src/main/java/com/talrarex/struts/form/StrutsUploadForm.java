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

}
