/*
 * Exposes the comment operations of a form as HTTP endpoints: adding, listing and deleting
 * comments of a process activity, and exporting comments as a downloadable PDF. Handlers that act
 * for a user read the id from the session through FormUtils and the locale from
 * LocaleContextHolder, then delegate to the comments service. Add and delete mark the request with
 * an auditSuccess attribute only when the service reports success. Both export handlers share the
 * same header builder and differ only in where the comments come from.
 */
package com.valdador.pwfl.form.web.controller;

import com.valdador.pwfl.form.dto.comments.CommentDto;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.CommentsService;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.web.form.CommentForm;
import com.valdador.pwfl.form.web.form.CommentsForm;
import com.valdador.pwfl.form.web.result.SubmitResult;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/form/comments")
public class CommentsController {
	
    /**
     * Parsed into the Content-Type header of every export response.
     */
    private static final String PDF_CONTENT_TYPE = "application/pdf";

	@Autowired
	private CommentsService commentsService;
	@Autowired
	private FormTranslator formTranslator;
	
	@RequestMapping(value = "/add", method = RequestMethod.POST)
	public @ResponseBody SubmitResult add(HttpServletRequest request, CommentForm form) {
		SubmitResult result = new SubmitResult();
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		boolean success = commentsService.add(form.getProcessId(), form.getActivityId(), form.getComment(), userId);
		if (success) {
			result.setSuccess(true);
			request.setAttribute("auditSuccess", true);
		} else {
			result.setSuccess(false);
			// On failure the message key is translated for the current locale and the audit
			// attribute stays unset.
			result.setMessage(formTranslator.translateMessage(locale, "Wystapil_blad_podczas_dodawania_komentarza"));			
		}
		return result;
	}

	@RequestMapping(value = "/get", method = RequestMethod.GET)
	public @ResponseBody List<CommentDto> get(HttpServletRequest request, @RequestParam("processId") String processId, @RequestParam("activityId") String activityId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		// The user id and locale are handed to the service, and the list it returns is sent back
		// as the response body.
		List<CommentDto> comments = commentsService.getAllForActivity(processId, activityId, userId, locale);
		return comments;
	}
	
	@RequestMapping(value = "exportToPdf", method = RequestMethod.GET)
	public ResponseEntity<byte[]> generate(HttpServletRequest request, @RequestParam("processId") String processId, @RequestParam("activityId") String activityId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		byte[] bytes = commentsService.exportToPdf(processId, activityId, userId, locale);
		HttpHeaders responseHeaders = buildExportToPdfHeaders(bytes);
		return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}
	
	@RequestMapping(value = "exportToPdf", method = RequestMethod.POST)
	public ResponseEntity<byte[]> generate(CommentsForm form) {
		Locale locale = LocaleContextHolder.getLocale();
		byte[] bytes = commentsService.exportToPdf(form.getDtos(), locale);
		HttpHeaders responseHeaders = buildExportToPdfHeaders(bytes);
		return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}

	@RequestMapping(value = "/delete/{commentId}", method = RequestMethod.DELETE)
	public @ResponseBody SubmitResult delete(HttpServletRequest request, @PathVariable("commentId") Long commentId) {
		String userId = FormUtils.getUserIdFromSession(request);
		// The success reported by the service is copied to the result as is, and no message is set
		// in either case.
		boolean success = commentsService.delete(userId, commentId);
		SubmitResult result = new SubmitResult();
		result.setSuccess(success);
		if (success) {
			request.setAttribute("auditSuccess", true);
		}
		return result;
	}	
	
	 private HttpHeaders buildExportToPdfHeaders(byte[] bytes) {
		// The download name is fixed, whichever comments were exported.
		return buildHeaders(bytes, PDF_CONTENT_TYPE, "eksport.pdf");
	}	
	
	private HttpHeaders buildHeaders(byte[] bytes, String contentType, String filename) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.parseMediaType(contentType));
		// ArrayUtils.getLength yields 0 for a null array, so a null PDF gives a zero
		// Content-Length rather than an exception here.
		responseHeaders.setContentLength(ArrayUtils.getLength(bytes));
		// Spring writes this as form-data with name attachment and the given filename in the
		// Content-Disposition header.
		responseHeaders.setContentDispositionFormData("attachment", filename);
		return responseHeaders;
	}
}
