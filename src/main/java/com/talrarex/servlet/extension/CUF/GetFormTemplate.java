/*
 * Returns one form template as a Gson-encoded JsonMessage. SharkFunctions maps the process and
 * activity instance ids to definition ids. When both templateName and userId are given, that
 * user's named template is loaded; otherwise the session user's default template for the process
 * is loaded. Status 0 carries the template, or null if none was found, and any exception yields
 * status -1 with the exception message as data.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetFormTemplate extends HttpServlet {

	public static Logger log = Logger.getLogger(GetFormTemplate.class);

	private static final long serialVersionUID = 1L;
	
	@Override
	public void destroy() {
		super.destroy();
	}
	
	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// GET is handled exactly like POST.
		doPost(req,resp);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		log.debug("************************* GetFormTemplate ****************************");
		String activityId = req.getParameter("activityId");
		String processId = req.getParameter("processId");
		String templateName = req.getParameter("templateName");
		// The owner of a named template comes from the request, not from the session.
		String userId = req.getParameter("userId");
		
		log.debug("activityId: "+activityId);
		log.debug("porcessId: "+processId);
		log.debug("templateName: "+templateName);
		log.debug("userId: "+userId);
		
		String loggedUser = (String) req.getSession().getAttribute("username");
		
		JsonMessage msg = new JsonMessage();
		try {
			String processDefId = SharkFunctions.getProcessDefId(processId);
			log.debug("porcessDefId: "+processDefId);
			String activityDefId = SharkFunctions.getActivityDefId(processId, activityId);
			log.debug("activityDefId: "+activityDefId);
			
			FromTemplateService fts = new FromTemplateService();
			FormTemplate ft = null;
			// Both values must be non-empty; for example, templateName "A" with no userId falls
			// back to the default lookup and ignores "A".
			if(!Tools.isNullOrEmpty(templateName) && !Tools.isNullOrEmpty(userId)) {
				ft = fts.get(activityDefId, processDefId, userId, null, templateName);
			} else {
				// The default lookup takes the process definition and the session user but not the
				// activity definition.
				ft = fts.getDefault(processDefId, loggedUser, null);
			}
			// As in GetAllFormTemplate: the stored blob is no JSON value.
			if (ft != null) {
				ft.setBlobData(null);
			}
			msg.setData(ft);
			
			msg.setStatus(0);
		} catch (Exception e) {
			log.error(e, e);
			
			msg.setStatus(-1);
			// Every failure gets the same fixed error text, and the cause is found only in data.
			msg.setErrorMsg("Wystąpił nieznany błąd podczas zapisywania konfiguracji.");
			msg.setData(e.getMessage());
		}
		
		Gson gson = new Gson();
		PrintWriter pw = resp.getWriter();
		pw.print(gson.toJson(msg));
	}
}
