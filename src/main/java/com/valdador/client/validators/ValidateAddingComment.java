/*
 * Blocks the activity unless at least one comment already belongs to it. It loads every comment of
 * the form's process, looks for one whose activity id matches the form's, and adds a translated
 * global error when none does. No parameters are read, so the check depends only on the process
 * and activity ids.
 */
package com.valdador.client.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.List;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja dodania komentarza w tym zadaniu", parameters = {
})
public class ValidateAddingComment implements CustomValdadorFormValidator {
	private static Logger log = Logger.getLogger(ValidateAddingComment.class);
	
	@Override
        /**
         * 
         * The method was responsible for check if any comment is added in this activity.
         */
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
			CustomParameter... customParameters) {
		log.info("Validating comment");
		Translator t = Translators.get("translator_server");
		
		boolean bResult = false;
	
		CommentService commentService = ServiceFactory.getCommentService();
		
		// Comments are fetched for the whole process and then filtered here by activity, so an
		// empty list and a list with comments only on other activities both lead to the error.
		List<Comment> alComments = commentService.getCommentsForProcess(customActivityForm.getProcessId());
		for (Comment comment : alComments) {
			if(comment.getActivityId().compareToIgnoreCase(customActivityForm.getActivityId()) == 0) {
				bResult = true;
				break;
			}
		}

		if(!bResult) {
			validationErrors.addGlobalError(t.getMessage("to_send_comment"));
		}
	}
}
