/*
 * Lombok value holder for a Struts forward, a message, and package, user, process and activity
 * identifiers, built through its generated builder.
 */
package com.talrarex.struts.action;

import lombok.Builder;
import lombok.Data;

import org.apache.struts.action.ActionForward;

@Data
@Builder
class ProcessActivityResult {
	
	private ActionForward forwardResult;
	private String message;
	private String packageId;
	private String packageVersion;
	private String realUsername;	
	private String processId;
	private String activityId;
	
	private String processDefId;
	private String activityDefId;
	private String processName;
}
