/*
 * Stores an uploaded file as a checked-in entry under a parent file id through the file service.
 * It then renders either the related task page or the archive views. Both follow-up pages come
 * from other actions executed in-process, with the same mapping, form, request and response.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.CheckInFileForm;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class CheckInFileSubmitAction extends Action {

	private static Logger log = Logger.getLogger(CheckInFileSubmitAction.class);
	
    public ActionForward execute(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response
    	)
    {
    	CheckInFileForm checkInForm = (CheckInFileForm) form;
    	
    	// getSession() with no argument creates a session when none exists. The user name may
    	// therefore be null here, and it is passed on as it is.
    	String userName = (String)request.getSession().getAttribute("username");		
    	
		FormFile ff = checkInForm.getTheFile();
		Long parentFileId = checkInForm.getFileId();
		InputStream is = null;
		try
		{
			is = ff.getInputStream();
			FileService fs = SpringContext.getBean(FileService.class);
			DocumentDefinition fd = new DocumentDefinition();
			fd.setFileName(ff.getFileName());
			fd.setDescription(checkInForm.getDescription());
			fd.setUserName(userName);
			fd.setInputStream(is);
			
			// The parent file id, description, file name, user and comment from the form all go
			// into this single checkIn call.
			fs.checkIn(fd, parentFileId, checkInForm.getComment());
			request.setAttribute("auditSuccess", true);
		} catch (Exception e) {
			log.error(e, e);
			request.setAttribute("message", "Błąd wysyłania pliku");
			return mapping.findForward("checkInFile");
		}
		
		String forward = checkInForm.getForward();
		
		// Only a forward value equal to "task", ignoring case, leads to the task page. If that
		// action throws, control falls through to the archive views below.
		if(forward != null && forward.compareToIgnoreCase("task") == 0){
			try
			{
				ProcesActivityAction procesActivityAction = new ProcesActivityAction();
				// Process and activity ids are passed to the task action as request attributes,
				// not as parameters.
				request.setAttribute("processKey", checkInForm.getProcessId());
				request.setAttribute("activityId", checkInForm.getActivityId());
				
				return procesActivityAction.execute(mapping, form, request, response);
			}
			catch (Exception e) {
				log.error(e, e);
			}
		}
		
		ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
		
		return showArchiveViewsAction.execute(mapping, form, request, response);
    }
}
