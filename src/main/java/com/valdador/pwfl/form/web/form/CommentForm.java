/*
 * Carries a comment's text together with the activity and process ids it belongs to.
 */
package com.valdador.pwfl.form.web.form;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommentForm {

	private String activityId;
	private String comment;
	private String processId;


}
