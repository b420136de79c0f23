/*
 * Holds an array of document versions and compares two holders element by element, treating two
 * null arrays as equal and a null array against a non-null one as different.
 */
package com.talrarex.CUF.util.objects;

public class DocumentVersions{
	
	private PlusWorkflowDocument[] versions = null;

	public PlusWorkflowDocument[] getVersions() {
		return versions;
	}

	public void setVersions(PlusWorkflowDocument[] versions) {
		this.versions = versions;
	}

	/**
	 * Takes DocumentVersions, not Object, so it overloads rather than overrides Object.equals;
	 * order matters, since index i is matched only with index i.
	 */
	public boolean equals(DocumentVersions documentVersions) {
		PlusWorkflowDocument[] ownVersions = this.getVersions();
		PlusWorkflowDocument[] otherVersions = documentVersions.getVersions();
		
		if(ownVersions == null && otherVersions == null) return true;
		if((ownVersions == null && otherVersions != null) || (ownVersions != null && otherVersions == null))return false;
		if(ownVersions.length != otherVersions.length) return false;
		
		for (int i = 0; i < ownVersions.length; i++) {
			PlusWorkflowDocument ownDoc = ownVersions[i];
			PlusWorkflowDocument otherDoc = otherVersions[i];
			if(!ownDoc.equals(otherDoc)) return false;
		}
	
		return true;
	}
}
