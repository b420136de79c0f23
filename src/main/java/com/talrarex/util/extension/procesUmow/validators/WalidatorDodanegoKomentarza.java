/*
 * Rejects a form when no comment has been added to its activity. validate reads the activity and
 * process ids from the form and registers a single global error if checkIfCommentWasAdded returns
 * false. The static check can also be called directly: it asks the comment service for the
 * activity's comments and treats any count above zero as success.
 */
package com.talrarex.util.extension.procesUmow.validators;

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
public class WalidatorDodanegoKomentarza implements CustomValdadorFormValidator {
	
	//Komentarze
	@Override
	public void validate(CustomActivityForm activityForm,
			ValidationErrors errors, CustomParameter... parameters) {
		String sActivityId = activityForm.getActivityId();
		String sProcessId = activityForm.getProcessId();
		if(!checkIfCommentWasAdded(sActivityId, sProcessId)){
			errors.addGlobalError("Przy cofnieciu wymagane jest dodanie komentarza !");
		}

	}
	
	
	public static boolean checkIfCommentWasAdded(String sActivityId, String sProcessId){
		
		boolean bCommentAdded = false;
		CommentService commentService = ServiceFactory.getCommentService();
		// Comments are looked up by activity id alone, so comments on other activities of the same
		// process do not count; a list of one comment gives true, an empty list gives false.
		List<Comment> commentsInCurrentActivity = commentService.getCommentsForActivity(sActivityId);
		
		if(commentsInCurrentActivity.size()!= 0){
			bCommentAdded = true;
		}
		return bCommentAdded;
	}

}
