package com.talrarex.CUF.util.objects;

public class DocumentVersions{
	
	private PlusWorkflowDocument[] versions = null;

	public PlusWorkflowDocument[] getVersions() {
		return versions;
	}

	public void setVersions(PlusWorkflowDocument[] versions) {
		this.versions = versions;
	}

	public boolean equals(DocumentVersions documentVersions) {
		PlusWorkflowDocument[] tmpVersions = this.getVersions();
		PlusWorkflowDocument[] inTmpVersions = documentVersions.getVersions();
		
		if(tmpVersions == null && inTmpVersions == null) return true;
		if((tmpVersions == null && inTmpVersions != null) || (tmpVersions != null && inTmpVersions == null))return false;
		if(tmpVersions.length != inTmpVersions.length) return false;
		
		for (int i = 0; i < tmpVersions.length; i++) {
			PlusWorkflowDocument tmpDoc = tmpVersions[i];
			PlusWorkflowDocument inTmpDoc = inTmpVersions[i];
			if(!tmpDoc.equals(inTmpDoc)) return false;
		}
	
		return true;
	}
}
