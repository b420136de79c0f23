/*
 * Saves a named form template for the session user, tied to the process and activity definitions
 * behind the given running process and activity ids. doGet forwards to doPost. The result is a
 * Gson-serialized JsonMessage with status 0 on success or -1 on failure. Failure messages that
 * start with "Szablon" are passed to the user as they are, and all others are logged and replaced
 * by a generic text.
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

public class SaveFormTemplate extends HttpServlet{
	public static Logger log = Logger.getLogger(SaveFormTemplate.class);

	private static final long serialVersionUID = 1L;

	public SaveFormTemplate() {
		super();
	}
	
	public void destroy() {
		super.destroy();
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		doPost(req, resp);
	}
		
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		log.debug("************************* SaveFormTemplate ****************************");
		String activityId = req.getParameter("activityId");
		String processId = req.getParameter("processId");
		String templateName = req.getParameter("templateName");
		String data = req.getParameter("data");
		String sDefault = req.getParameter("default");
		// getSession() creates a session if none exists, so userId is null when no "username"
		// attribute was set.
		String userId = (String) req.getSession().getAttribute("username");
		
		log.debug("activityId: " + activityId);
		log.debug("porcessId: " + processId);
		log.debug("templateName: " + templateName);
		log.debug("data: " + data);
		log.debug("userId: " + userId);
		log.debug("sDefault: " + sDefault);
		
		JsonMessage msg = new JsonMessage();
		
		try{
		
			// Instance ids are turned into definition ids, so the template applies to every
			// instance of the same process and activity, not just this one.
			String processDefId = SharkFunctions.getProcessDefId(processId);

			log.debug("porcessDefId: " + processDefId);
			
			String activityDefId = SharkFunctions.getActivityDefId(processId, activityId);

			log.debug("activityDefId: " + activityDefId);

			Boolean _default = false;
			// Only the exact lowercase "true" marks the template as default. "TRUE" or "1" leave
			// it false.
			if (Tools.isNullOrEmpty(sDefault) == false && sDefault.equals("true"))
			{
				_default = true;
			}

			log.debug("default: " + _default);

			FormTemplate ft = new FormTemplate();
			ft.setActivityDefId(activityDefId);
			ft.setProcessDefId(processDefId);
			ft.setUserId(userId);
			ft.setTemplateName(templateName);
			ft.setDefault(_default);
			ft.setData(data);
			
			FromTemplateService fts = new FromTemplateService();
			
			fts.save(ft);
			
			msg.setStatus(0);
		}catch(Exception e){
			msg.setStatus(-1);
			// Messages starting with "Szablon" are treated as expected errors from saving and
			// shown unlogged. Every other exception is logged and hidden behind a generic message,
			// and the raw message still goes into data in both cases.
			if (e.getMessage() != null && e.getMessage().startsWith("Szablon"))
			{
				msg.setErrorMsg(e.getMessage());
			}
			else
			{
				log.error(e, e);
				msg.setErrorMsg("Wystąpił nieznany błąd podczas zapisywania konfiguracji.");
			}
			msg.setData(e.getMessage());
		}
		
		Gson gson = new Gson();
		
		// Written after the try block, so the JSON goes out on both the success and the failure
		// path.
		PrintWriter pw = resp.getWriter();
		
		pw.print(gson.toJson(msg));
	}
}
