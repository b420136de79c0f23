/*
 * Rejects the chosen action unless at least one comment exists for the current activity id. The
 * comments are read through the CommentService from ServiceFactory, and a null or empty result
 * both produce a single global error asking for a comment.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.List;

@CustomValidator
public class CommentValidator implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		CommentService cs = ServiceFactory.getCommentService();
		
		List <Comment> comments = cs.getCommentsForActivity(activityForm.getActivityId());
		
		if(comments == null || comments.size() == 0){
			errors.addGlobalError("Wybrana akcja wymaga dodania komentarza.");
		}
	}
}
