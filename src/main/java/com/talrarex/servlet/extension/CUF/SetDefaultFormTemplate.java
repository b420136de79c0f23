/*
 * Marks a named form template as the default for a user, for the process and activity behind the
 * given instance ids. The request userId must equal the session user, otherwise a
 * SecurityException is thrown and reported like any other failure. On success only status 0 is
 * returned. Failures give status -1 with the exception message as data, all encoded with Gson.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.util.SharkFunctions;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SetDefaultFormTemplate extends HttpServlet {

	public static Logger log = Logger.getLogger(SetDefaultFormTemplate.class);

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
	public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		log.debug("************************* SetDefaultFormTemplate ****************************");
		String activityId = req.getParameter("activityId");
		String processId = req.getParameter("processId");
		String templateName = req.getParameter("templateName");
		String userId = req.getParameter("userId"); // Tą informację o wybranym szablonie ustawiamy dla tego użytkownika
		String loggedUser = (String) req.getSession().getAttribute("username");
		
		log.debug("activityId: "+activityId);
		log.debug("porcessId: "+processId);
		log.debug("templateName: "+templateName);
		log.debug("userId: "+userId);
		
		JsonMessage msg = new JsonMessage();
		try {
			// Calling equals on the session user means a request with no logged-in user fails with
			// NullPointerException, which the catch below also turns into status -1; a missing
			// userId parameter fails the check.
			if (!loggedUser.equals(userId)) {
				throw new SecurityException("User [" + loggedUser + "] is not template owner");
			}
			String processDefId = SharkFunctions.getProcessDefId(processId);
			log.debug("porcessDefId: "+processDefId);
			String activityDefId = SharkFunctions.getActivityDefId(processId, activityId);
			log.debug("activityDefId: "+activityDefId);
			
			Boolean isXpdl = false;
			// TODO sprawdzic czy szablon jest dla xpdl. Obecnie na sztywno jest ustawiony isXpdl na false
			
			FromTemplateService fts = new FromTemplateService();
			// The ownership check runs before the id lookups and this write, so a mismatched user
			// causes no change.
			fts.setDefault(activityDefId, processDefId, userId, null, templateName);
			
			msg.setStatus(0);
			
		} catch (Exception e) {
			log.error(e, e);
			
			msg.setStatus(-1);
			msg.setErrorMsg("Wystąpił nieznany błąd podczas zapisywania konfiguracji.");
			// For a failed ownership check, data carries the "is not template owner" text, and
			// this message is the only way a client can tell that failure apart from the others.
			msg.setData(e.getMessage());
		}
		
		Gson gson = new Gson();
		PrintWriter pw = resp.getWriter();
		pw.print(gson.toJson(msg));
	}

}
