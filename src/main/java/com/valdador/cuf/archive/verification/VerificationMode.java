package com.valdador.cuf.archive.verification;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.valdador.cuf.archive.verification.internal.mode.ActivityVerificationMode;
import com.valdador.cuf.archive.verification.internal.mode.ProcessVerificationMode;
import com.valdador.cuf.archive.verification.internal.mode.StageVerificationMode;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

/**
 * Where a document verification looks for documents: attached in one task, anywhere in the
 * process, or in every instance of the task's stage. In JSON the mode is given by its "type":
 * "activity", "process" or "stage".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = ActivityVerificationMode.class, name = "activity"),
		@JsonSubTypes.Type(value = ProcessVerificationMode.class, name = "process"),
		@JsonSubTypes.Type(value = StageVerificationMode.class, name = "stage")
})
public interface VerificationMode {

	List<WfDocument> findDocuments(String processId, String activityId, Boolean onlyAddedHere);
}
