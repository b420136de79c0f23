/*
 * Maps HTTP requests under /form/documents to DocumentsService calls for a process activity's
 * documents. These cover listing, upload, check-out/check-in, archive search, templates and the
 * JSON forms and menus the client shows. Most handlers take the user id from the session and the
 * locale from LocaleContextHolder, pass them to the service, and wrap the answer in a result
 * object marked successful. Upload and check-in are form posts. They put the activity and process
 * ids, plus an error message key on failure, into the model, then return a redirect view to
 * ProcesActivity.do instead of a JSON body.
 */
package com.valdador.pwfl.form.web.controller;

import com.valdador.pwfl.form.dto.documents.ArchiveDocumentDto;
import com.valdador.pwfl.form.dto.documents.DocumentClassDto;
import com.valdador.pwfl.form.dto.documents.DocumentTemplateDto;
import com.valdador.pwfl.form.dto.documents.TableDocumentDto;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.DocumentsService;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.util.object.PagingInfo;
import com.valdador.pwfl.form.util.object.SortInfo;
import com.valdador.pwfl.form.web.form.CheckInDocumentForm;
import com.valdador.pwfl.form.web.form.DocumentsUploadForm;
import com.valdador.pwfl.form.web.form.SearchDocumentsInArchiveForm;
import com.valdador.pwfl.form.web.form.SearchDocumentsInArchiveWindowForm;
import com.valdador.pwfl.form.web.result.DataSubmitResult;
import com.valdador.pwfl.form.web.result.JsonSubmitResult;
import com.valdador.pwfl.form.web.result.RefreshDocumentsViewResult;
import com.valdador.pwfl.form.web.result.SubmitResult;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/form/documents")
public class DocumentsController {
	
	@Autowired
	private DocumentsService documentsService;
	
	@Autowired
	private FormTranslator formTranslator;
	
	/**
	 * These names key the model attributes that upload and checkIn set before redirecting.
	 */
	private static final String ACTIVITY_ID_PARAM_NAME = "activityId";
	private static final String PROCESS_ID_PARAM_NAME = "processKey";
	private static final String MESSAGE_PARAM_NAME = "message";
	
	@RequestMapping(value="/upload", method=RequestMethod.POST)
	public String upload(HttpServletRequest request, DocumentsUploadForm form, Model model) {
		// The service gets the session user, not an id from the form, as the uploader.
		String userId = FormUtils.getUserIdFromSession(request);
		boolean success = documentsService.upload(
									form.getProcessId(), 
									form.getActivityId(), 
									userId,
									form.getFiles(), 
									form.getDocumentClassId(),
									form.getDescription(),
									form.getIndexes(),
									form.isSaveAsNewVersion());
		// A false result from the service adds only a message key; the key is not translated here,
		// unlike the messages in checkOut and undoCheckOut.
		if(success) {
			// The success flag goes on the request, not the model, and no message is added in that
			// case.
			request.setAttribute("auditSuccess", true);
		} else {
			model.addAttribute(MESSAGE_PARAM_NAME, "Wystapil_blad_podczas_przesylania_dokumentow");
		}
		// Both ids are added whatever the outcome, so the redirect always carries the same
		// activity context.
		model.addAttribute(ACTIVITY_ID_PARAM_NAME, form.getActivityId());
		model.addAttribute(PROCESS_ID_PARAM_NAME, form.getProcessId());
		return buildRedirectToActivityLink();
	}
	
	@RequestMapping(value="/get", method=RequestMethod.GET)
	@ResponseBody
	public List<TableDocumentDto> get(	@RequestParam("processId") String processId, 
										@RequestParam("activityId") String activityId, 
										@RequestParam("isHistory") boolean isHistory) {
		// isHistory is required and passed straight to the service; the DTO list is written as the
		// response body.
		return documentsService.getAll(processId, activityId, isHistory);
	}
	
	@RequestMapping(value="/refreshView", method=RequestMethod.POST)
	@ResponseBody
	public RefreshDocumentsViewResult refreshView(HttpServletRequest request,
			@RequestParam("processDefId") String processDefId,
			@RequestParam("activityDefId") String activityDefId,
			@RequestParam("activityId") String activityId) {
		String userId = FormUtils.getUserIdFromSession(request);
		// The service returns one view JSON string per document panel for the activity and user;
		// the list is passed on unchanged.
		List<String> documentViewPanels = documentsService.getViewJsonsForActivity(processDefId, activityDefId, activityId, userId);
		RefreshDocumentsViewResult result = new RefreshDocumentsViewResult();
		result.setDocumentViewPanels(documentViewPanels);
		result.setSuccess(true);
		return result;
	}
	
	@RequestMapping(value="/showDocumentActionsMenu", method=RequestMethod.GET)
	@ResponseBody
	public JsonSubmitResult showDocumentActionsMenu(HttpServletRequest request, @RequestParam("fileId") Long fileId) {
		// LocaleContextHolder gives the locale bound to the current request's thread, which the
		// service uses for translated labels.
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String json = documentsService.getDocumentsTableActionsMenuJson(fileId, userId, locale);
		return buildJsonSubmitResult(json);
	}
	
	@RequestMapping(value="/getDocumentClasses", method=RequestMethod.GET)
	@ResponseBody
	public List<DocumentClassDto> getDocumentClasses(HttpServletRequest request, @RequestParam("documentClassRight") String documentClassRight) {
		String userId = FormUtils.getUserIdFromSession(request);
		return documentsService.getDocumentClassesForUser(userId, documentClassRight);
	}
	
	@RequestMapping(value="/getIndexes", method=RequestMethod.GET)
	@ResponseBody
	public JsonSubmitResult getIndexes(HttpServletRequest request, @RequestParam("documentClassId") Long documentClassId, @RequestParam(value="syncIndexes", required=false) boolean syncIndexes) {
		Locale locale = LocaleContextHolder.getLocale();
		String json = documentsService.getDocumentClassIndexesInfoJson(documentClassId, syncIndexes, locale);
		return buildJsonSubmitResult(json);
	}
	
	@RequestMapping(value="/showSearchInArchiveWindow", method=RequestMethod.POST)
	@ResponseBody
	public JsonSubmitResult showSearchInArchiveWindow(HttpServletRequest request, SearchDocumentsInArchiveWindowForm form) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		// The window is built from the form's process, activity, class and index values plus the
		// session user.
		String json = documentsService.getSearchDocumentsInArchiveWindowJson(form.getProcessId(), form.getActivityId(), form.getDocumentClassId(), form.getIndexes(), userId, locale);
		return buildJsonSubmitResult(json);
	}
	
	@RequestMapping(value="/searchInArchive", method=RequestMethod.GET)
	@ResponseBody
	public DataSubmitResult<ArchiveDocumentDto> searchInArchive(SearchDocumentsInArchiveForm form, PagingInfo pagingInfo, SortInfo sortInfo) {
		// Data holds one page of matches while total is the full match count, which the client
		// needs for paging.
		CountedResult<ArchiveDocumentDto> countedResult = documentsService.searchInArchive(form.getDocumentClassId(), form.getIndexes(), pagingInfo, sortInfo);
		DataSubmitResult<ArchiveDocumentDto> result = new DataSubmitResult<>();
		result.setData(countedResult.getData());
		result.setTotal(countedResult.getTotal());
		result.setSuccess(true);
		return result;
	}
	
	@RequestMapping(value="/showArchiveDocumentActionsMenu", method=RequestMethod.GET)
	@ResponseBody
	public JsonSubmitResult showArchiveDocumentActionsMenu(HttpServletRequest request) {
		Locale locale = LocaleContextHolder.getLocale();
		// The archive menu depends only on the locale; no user id is passed.
		String json = documentsService.getArchiveDocumentsTableActionsMenuJson(locale);
		return buildJsonSubmitResult(json);
	}
	
	@RequestMapping(value="/getDocumentTemplates", method=RequestMethod.GET)
	@ResponseBody
	public List<DocumentTemplateDto> getDocumentTemplates(HttpServletRequest request, @RequestParam("processDefId") String  processDefId) {
		// Templates are looked up by process definition id alone.
		return documentsService.getDocumentTemplatesForProcess(processDefId);
	}
	
	@RequestMapping(value="/checkOut", method=RequestMethod.GET)
	@ResponseBody
	public SubmitResult checkOut(HttpServletRequest request, @RequestParam("fileId") Long fileId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		// Check-out is recorded against the session user; the reply message key is translated for
		// the request locale.
		documentsService.checkOut(userId, fileId);
		SubmitResult result = new SubmitResult();
		result.setMessage(formTranslator.translateMessage(locale, "Pobrano_dokument_do_zmiany"));
		result.setSuccess(true);
		return result;
	}
	
	@RequestMapping(value="/undoCheckOut", method=RequestMethod.GET)
	@ResponseBody
	public SubmitResult undoCheckOut(HttpServletRequest request, @RequestParam("fileId") Long fileId) {
		Locale locale = LocaleContextHolder.getLocale();
		// Undo passes only the file id, so the user is not sent to the service.
		documentsService.undoCheckOut(fileId);
		SubmitResult result = new SubmitResult();
		result.setMessage(formTranslator.translateMessage(locale, "Anulowano_zmiany"));
		result.setSuccess(true);
		return result;
	}
	
	@RequestMapping(value="/checkIn", method=RequestMethod.POST)
	public String checkIn(HttpServletRequest request, CheckInDocumentForm form, Model model) {
		String userId = FormUtils.getUserIdFromSession(request);
		// The uploaded file is checked in as a change of parentFileId, with description and
		// comment, by the session user.
		boolean success = documentsService.checkIn(
				userId,
				form.getFile(),
				form.getParentFileId(),
				form.getDescription(),
				form.getComment(),
				form.getProcessId(),
				form.getActivityId());
		if(success) {
			request.setAttribute("auditSuccess", true);
		} else {
			// As in upload, a failure adds an untranslated message key and the flow still
			// redirects.
			model.addAttribute(MESSAGE_PARAM_NAME, "Wystapil_blad_podczas_wysylania_zmian");
		}
		model.addAttribute(ACTIVITY_ID_PARAM_NAME, form.getActivityId());
		model.addAttribute(PROCESS_ID_PARAM_NAME, form.getProcessId());
		return buildRedirectToActivityLink();
	}
	
	@RequestMapping(value="/showAddFromDiscForm", method=RequestMethod.GET)
	@ResponseBody
	public JsonSubmitResult showAddFromDiscForm(HttpServletRequest request, @RequestParam("processId") String processId, @RequestParam("activityId") String activityId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String json = documentsService.getAddDocumentsFromDiscFormJson(processId, activityId, userId, locale);
		return buildJsonSubmitResult(json);
	}
	
	@RequestMapping(value="/showAddFromArchiveForm", method=RequestMethod.GET)
	@ResponseBody
	public JsonSubmitResult showAddFromArchiveForm(HttpServletRequest request, @RequestParam("processId") String processId, @RequestParam("activityId") String activityId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String json = documentsService.getAddDocumentsFromArchiveFormJson(processId, activityId, userId, locale);
		return buildJsonSubmitResult(json);
	}
	
	@RequestMapping(value="/showAddFromTemplateForm", method=RequestMethod.GET)
	@ResponseBody
	public JsonSubmitResult showAddFromTemplateForm(HttpServletRequest request, @RequestParam("processId") String processId, @RequestParam("activityId") String activityId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String json = documentsService.getAddDocumentsFromTemplateFormJson(processId, activityId, userId, locale);
		return buildJsonSubmitResult(json);
	}

	
	/**
	 * Builds the view name "redirect:/ProcesActivity.do"; the redirect: prefix makes Spring send a
	 * redirect rather than render a view.
	 */
	private String buildRedirectToActivityLink(){
		StringBuffer link = new StringBuffer();
		link.append("redirect:");
		link.append("/");
		link.append("ProcesActivity.do");
		return link.toString();
	}
	
	/**
	 * Every JSON handler returns success true; the service's JSON string is sent unchanged as the
	 * result's json field.
	 */
	private JsonSubmitResult buildJsonSubmitResult(String json) {
		JsonSubmitResult result = new JsonSubmitResult();
		result.setJson(json);
		result.setSuccess(true);
		return result;
	}
	

}
