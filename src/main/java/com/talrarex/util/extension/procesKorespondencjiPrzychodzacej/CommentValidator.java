/*
 * Blocks a form action until the activity has a comment. validate asks the comment service for the
 * comments of the form's activity and adds one global error when it gets null or an empty list.
 */
package com.talrarex.util.extension.procesKorespondencjiPrzychodzacej;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.List;

/*
 * plik zawiera klasę służącą do walidacji akcji wymagających komentarza
 */
@CustomValidator
public class CommentValidator implements CustomValdadorFormValidator
{
    @Override
    public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters)
    {
        CommentService cs = ServiceFactory.getCommentService();
        // A single comment, whatever its text, is enough to avoid the error.
        List<Comment> comments = cs.getCommentsForActivity(activityForm.getActivityId());

        // jezeli lista z komentarzami jest pusta lub nie zawiera zadnych elementow
        if ( comments == null || comments.size() == 0 )
        {
            // The error is global rather than tied to a field, with a fixed Polish message.
            errors.addGlobalError("Wybrana akcja wymaga dodania komentarza.");
        }
    }
}
