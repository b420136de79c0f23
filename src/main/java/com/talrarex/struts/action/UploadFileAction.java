/*
 * Stores an uploaded file as a new document, or a new version, in a document class, either in the
 * archive or attached to a process activity, and returns to the matching view with a result
 * message. execute replaces DispatchAction's dispatching with one fixed sequence. It checks the
 * session user, chooses the release type, authorizes it through authorizeUploadDocument and
 * accepts the Struts token once. It then validates the form, parses the index values with
 * readIndexes, adds the document and runs the class actions for the event. Every outcome,
 * including errors, ends in redirect, which passes the message and success state to the archive
 * view or the process activity view.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.StrutsUploadForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class UploadFileAction extends DispatchAction {
	public static Logger log = Logger.getLogger(UploadFileAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		HttpSession session = request.getSession(false);
		if ((session != null) && (session.getAttribute("username") != null)) {
			String sUserName = (String) session.getAttribute("username");

			log.debug("******************************UploadFileAction********************");

			boolean bArchiveRelease = false;
			StringBuffer ufMessage = new StringBuffer();
			Boolean success = false;
			String activityId = "";
			String processKey = "";

			new ShowArchiveViewsAction();

			try {

				StrutsUploadForm uploadForm = (StrutsUploadForm) form;

				// The index values arrive encoded and are decoded with Tools.decodeUTF8String
				// before readIndexes splits them.
				String sValues = uploadForm.getValues();
				if (sValues != null)
					sValues = Tools.decodeUTF8String(sValues);

				log.debug("uploadForm = " + uploadForm);

				activityId = uploadForm.getActivityId();
				processKey = uploadForm.getProcessKey();

				log.debug("uploadForm = " + uploadForm);

				log.debug("activityId: " + activityId + " processKey:"
						+ processKey);

				String rightType;
				// The upload is tied to a process only when both activityId and processKey are
				// non-empty; otherwise it goes to the archive. The choice sets both the right that
				// is checked and the view returned.
				if (activityId != null && processKey != null && activityId.compareTo("") != 0
						&& processKey.compareTo("") != 0) {
					// release in process Activity
					bArchiveRelease = false;
					rightType = "process";
				} else {
					// release in archive
					bArchiveRelease = true;
					rightType = "archive";
				}

				log.debug("bArchiveRelease:" + bArchiveRelease);

				// release. connection opened inside service
				String docClassId = uploadForm.getDocclassId();
				// The class is loaded first so its maximum file size can be reported if the upload
				// is too large. A non-numeric docclassId throws here and ends in the generic error
				// message.
				DocumentClass dc = ServiceFactory
						.getDocumentClassService().get(new Long(docClassId));
				try {
					if (!authorizeUploadDocument(sUserName,
							new Long(docClassId), rightType)) {
						// A missing right is thrown as IllegalAccessException, which the outer
						// catch turns into the generic upload error.
						throw new IllegalAccessException("User [" + sUserName 
								+ "] has not right to upload document from"
								+ rightType + ".");
					}

					// An invalid token, as on a resubmit by refresh, is only logged: nothing is
					// stored, success stays false and the message stays empty.
					if (!isTokenValid(request, true)) {
						log.debug("Blad : Token niepoprawny - prawdopodobnie resubmit formy (refresh )");
					} else {
						resetToken(request);

						// A non-empty validation message returns at once, with that message shown
						// as an error.
						String message = uploadForm.validateForm();
						if (!message.equals("")) {
							ufMessage.append(message);
							return redirect(bArchiveRelease, mapping, form,
									request, response, processKey, activityId,
									success, ufMessage);
						}

						FileService fs = SpringContext
								.getBean(FileService.class);
						// read indexes from text
						Map<Long, Object> documentFormIdxs = readIndexes(sValues);
						documentFormIdxs = fs.convertIndexTypes(
								documentFormIdxs, new Long(docClassId));

						// Only the checkbox value "on" requests saving as a new version.
						boolean saveAsNewVersionIfPossible = (uploadForm
								.getAsNewVersion() == null || !uploadForm
								.getAsNewVersion().equals("on")) ? false : true;

						String sFileName = uploadForm.getTheFile().getFileName();

						DocumentService ds = ServiceFactory
								.getDocumentService();

						DocumentDefinition fd = new DocumentDefinition();
						fd.setDocumentClassId(new Long(docClassId));
						fd.setFileName(sFileName);
						fd.setDescription(uploadForm.getDescription());

						fd.setUserName(sUserName);

						fd.setInputStream(uploadForm.getTheFile()
								.getInputStream());

						fd.setIndexes(documentFormIdxs);
						fd.setSaveAsNewVersion(saveAsNewVersionIfPossible);

						DocumentClassActionService dcActionService = CoreServiceFactory
								.getDocumentClassActionService();

						// Process uploads also carry processKey and activityId on the definition,
						// and run the process actions with them instead of the archive actions.
						if (bArchiveRelease) {
							WfDocument file = ds.addDocument(fd);
							dcActionService.executeArchiveActions(file,
									DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
						} else {
							fd.setProcessId(processKey);
							fd.setActivityId(activityId);
							WfDocument file = ds.addDocument(fd);
							dcActionService.executeProcessActions(file,
									DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS,
									processKey, activityId);
						}

						log.debug("Trying commit transaction");
						log.debug("Commit transaction OK");

						String sDocClassName = dc.getName();
						success = true;
						ufMessage.append(""
								+ MessageHelper.getMessage("Plik") + ": "
								+ sFileName
								+ " "
								+ MessageHelper
										.getMessage("pomyslnie_dodany_do_klasy_dokumentow")
								+ " " + sDocClassName);
					}
				} catch (ServiceException e) {
					// Only a size-limit cause gets its own message, with the class limit divided
					// by 1024, e.g. 2097152 gives 2048. Any other ServiceException is rethrown to
					// the generic handler.
					if (e.getCause() instanceof FileSizeLimitExceededException) {
						ufMessage
								.append(MessageHelper
										.getMessage(
												"Przekroczono_maksymalny_rozmiar_pliku",
												dc.getMaxFileSize() / 1024));
					} else {
						throw e;
					}
				}

			} catch (Exception e) {
				ufMessage.append(MessageHelper.getMessage("Blad_przesylania_dokumentu")
						+ ".");
				log.error(e.getLocalizedMessage(), e);
			}

			return redirect(bArchiveRelease, mapping, form, request, response,
					processKey, activityId, success, ufMessage);

		} else {
			return mapping.findForward("disconnect");
		}
	}

	/**
	 * Parses index pairs whose separators are URL-encoded: pairs are split on %26, and key from
	 * value on %3D. Example: "12%3Dabc%2615%3Dx" gives {12=abc, 15=x}. Pairs with no value are
	 * skipped, and a blank input gives an empty map. A non-numeric key throws
	 * NumberFormatException to the caller.
	 */
	private Map<Long, Object> readIndexes(String sValues) {
		Map<Long, Object> map = new HashMap<Long, Object>();
		try {
			String[] sSets = null;
			if (StringUtils.isNotBlank(sValues)) {
				sSets = sValues.split(URLEncoder.encode("&", "UTF-8"));
				for (int i = 0; i < sSets.length; i++) {
					String[] sSet = sSets[i].split(URLEncoder.encode("=",
							"UTF-8"));
					if (sSet.length > 1)
						map.put(new Long(sSet[0]), sSet[1]);
				}
			}
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
		return map;
	}

	/**
	 * Checks the right System.Archive.DocClasses.<id>.release.<type> on its own connection, which
	 * is closed in finally. A result of 0 or 1 allows the upload; any other result or an exception
	 * denies it.
	 */
	private boolean authorizeUploadDocument(String userId,
			Long documentClassId, String type) {
		Connection connection = null;
		try {
			connection = DBUtils.connectToDB();
			int right = Authorization.checkRight(
					connection,
					"System.Archive.DocClasses." + documentClassId + ".release."
							+ type, userId, false, false);
			if (right == 0
					|| right == 1) {
				return true;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(connection);
		}
		return false;
	}

	/**
	 * Archive uploads return to the release tab of the archive views with the message marked
	 * success or error, and set the session message flag; auditSuccess is set there only on
	 * success. Process uploads return to the activity view with the ids and auditSuccess always
	 * set. If that view throws, they fall back to the welcome forward.
	 */
	private static ActionForward redirect(boolean bArchiveRelease,
			ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response,
			String processKey, String activityId, boolean success,
			StringBuffer ufMessage) {
		if (bArchiveRelease) {
			ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
			showArchiveViewsAction.m_bDefaultTab = true;
			showArchiveViewsAction.m_sDefaultTab = "release";
			showArchiveViewsAction.m_sMessage = ufMessage.toString();
			showArchiveViewsAction.m_sMessageType = (success ? "success"
					: "error");
			request.getSession().setAttribute("message", true);
			log.debug("message: " + ufMessage.toString());
			if (success) {
				request.setAttribute("auditSuccess", true);
			}
			return showArchiveViewsAction
					.execute(mapping, form, request, response);
		} else {
			try {
				request.setAttribute("activityId", activityId);
				request.setAttribute("processId", processKey);
				ProcesActivityAction procesActivityAction = new ProcesActivityAction();
				request.setAttribute("auditSuccess", success);
				return procesActivityAction.execute(mapping, form, request,
						response);
			} catch (Exception e) {
				log.debug("Exception:" + e.getMessage());
				return mapping.findForward("welcome");
			}
		}
	}

}
