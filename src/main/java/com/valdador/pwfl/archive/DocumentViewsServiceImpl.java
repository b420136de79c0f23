/*
 * Decides whether a document may be shown by an outside viewer. It reads every stored document
 * view and keeps those whose task, user, class and file-name pattern fit the request. It answers
 * true when any kept view turns on display for the chosen source, and it holds no state between
 * calls.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewDto;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DocumentViewsServiceImpl implements DocumentViewsService {

	@Override
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public boolean checkAllowExternalPreviewInGlobalDocumentViewsSettings(String procDefId, String actDefId, DocumentViewDto document,
			DocumentViewExternalSource source) {
		String userName = SessionUtils.getLoggedUserName();
		String fileName = fileName(document);
		// Every view row is loaded and filtered in memory, so no condition is sent to the
		// database.
		List<DocumentViewsTable> views = HibernateUtil.getSession().createCriteria(DocumentViewsTable.class).list();
		// A view counts only when all filters pass, and a view with a null class id fits any
		// class. The regex must match the whole name: ".*\.docx" fits report.docx but not
		// report.docx.pdf. Any source other than ONE_DRIVE is read from the Google Docs flag.
		return views.stream()
				.filter(view -> anyOrEqual(view.getProc_def_id(), procDefId) && anyOrEqual(view.getTask_def_id(), actDefId)
						&& anyOrEqual(view.getUser_id(), userName))
				.filter(view -> view.getDoc_class_id() == null || view.getDoc_class_id().equals(document.getDocumentClassId()))
				.filter(view -> StringUtils.isBlank(view.getRegex())
						|| (fileName != null && Pattern.compile(view.getRegex()).matcher(fileName).matches()))
				.anyMatch(view -> source == DocumentViewExternalSource.ONE_DRIVE ? view.getDisplayByOffice365() : view.getDisplayByGoogleDocs());
	}

	/** The name the user knows the file by (as the document views match it), else the system's name of it. */
	private static String fileName(DocumentViewDto document) {
		// The stored file's name is used first; with no file id, no file found or a blank name,
		// the name carried by the document is used.
		WfFile file = document.getFileId() == null ? null : ServiceFactory.getFileService().getFile(document.getFileId());
		return file != null && StringUtils.isNotBlank(file.getFileName()) ? file.getFileName() : document.getFileName();
	}

	/**
	 * A blank view value (null, empty or whitespace) fits any request value; otherwise the two
	 * must be equal, case included.
	 */
	private static boolean anyOrEqual(String viewValue, String value) {
		return StringUtils.isBlank(viewValue) || Objects.equals(viewValue, value);
	}
}
