/*
 * Serves the comment calls of an activity form under /form/comments: add (POST), list (GET) and
 * delete (DELETE), each answered as a response body. Every handler reads the user id from the
 * session through FormUtils and hands the work to CommentsService. User-facing messages are
 * translated with FormTranslator for the locale Spring holds for the current request. A successful
 * add or delete also marks the request with the attribute auditSuccess set to true.
 */
package com.valdador.pwfl.form.web.controller;

import com.valdador.pwfl.form.dto.comments.CommentDto;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.CommentsService;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.web.form.CommentForm;
import com.valdador.pwfl.form.web.result.SubmitResult;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/form/comments")
public class CommentsController {
	
	@Autowired
	private CommentsService commentsService;
	
	@Autowired
	private FormTranslator formTranslator;
	
	@RequestMapping(value="/add", method=RequestMethod.POST)
	@ResponseBody
	public SubmitResult add(HttpServletRequest request, CommentForm form){
		SubmitResult result = new SubmitResult();
		// Read before the call even though only the failure branch uses it.
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		// The form carries process id, activity id and text; the service reports the outcome as a
		// boolean instead of throwing.
		boolean success = commentsService.add(form.getProcessId(), form.getActivityId(), form.getComment(), userId);
		if(success) {
			result.setSuccess(true);
			request.setAttribute("auditSuccess", true);
		} else {
			result.setSuccess(false);
			// On failure the client gets success false plus a message key translated into the
			// request locale.
			result.setMessage(formTranslator.translateMessage(locale, "Wystapil_blad_podczas_dodawania_komentarza"));
		}
		return result;
	}
	
	@RequestMapping(value="/get", method=RequestMethod.GET)
	@ResponseBody
	public List<CommentDto> get(	HttpServletRequest request, 
									@RequestParam("processId") String processId, 
									@RequestParam("activityId") String activityId){
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		// The locale goes to the service so it can localise the returned DTOs; the user id is
		// passed along with the activity keys.
		return commentsService.getAllForActivity(processId, activityId, userId, locale);
	}
	
	@RequestMapping(value = "/delete/{commentId}", method = RequestMethod.DELETE)
	@ResponseBody
	public SubmitResult delete(HttpServletRequest request, @PathVariable("commentId") Long commentId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		// The user id goes with the comment id, so the service decides the outcome for this user
		// and comment.
		boolean success = commentsService.delete(userId, commentId);
		SubmitResult result = new SubmitResult();
		result.setSuccess(success);
		// A failed delete returns only success false with no message, unlike add, which explains
		// its failure.
		if(success) {
			result.setMessage(formTranslator.translateMessage(locale, "Komentarz_zostal_usuniety"));
			request.setAttribute("auditSuccess", true);
		}
		return result;
	}

}
