/*
 * Returns, as a Gson-encoded JsonMessage, the form templates stored for one workflow activity,
 * either for the session user or for all users. SharkFunctions turns the request's process and
 * activity instance ids into definition ids. FromTemplateService then loads the matching
 * templates, and their blob data is cleared before serialization. Success gives status 0 with the
 * list as data. Any exception gives status -1, an error text and the exception message.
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
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetAllFormTemplate extends HttpServlet {

	public static Logger log = Logger.getLogger(GetAllFormTemplate.class);

	private static final long serialVersionUID = 1L;
	
	@Override
	public void destroy() {
		super.destroy();
	}
	
	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// GET and POST run the same code, so parameters may come in the query string or in the
		// form body.
		doPost(req,resp);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		log.debug("************************* GetFormTemplate ****************************");
		String activityId = req.getParameter("activityId");
		String processId = req.getParameter("processId");
		String sFromAllUsers = req.getParameter("fromAllUsers");
		// The owner filter comes from the session, not from a parameter, and is null when no
		// username attribute is set.
		String userId = (String) req.getSession().getAttribute("username");
		
		log.debug("activityId: "+activityId);
		log.debug("porcessId: "+processId);
		log.debug("fromAllUsers: "+sFromAllUsers);
		log.debug("userId: "+userId);
		
		Boolean fromAllUsers = false;
		try {
			 // parseBoolean yields true only for "true" in any letter case, so "TRUE" gives true
			 // while "yes", "1" or a missing parameter give false.
			 fromAllUsers = Boolean.parseBoolean(sFromAllUsers);
		} catch(Exception e) {
			log.debug("Nie udało sie zparsowac parametry fromAllUsers. Ustawiam na false");
		}
		
		JsonMessage msg = new JsonMessage();
		try {
			String processDefId = SharkFunctions.getProcessDefId(processId);
			log.debug("porcessDefId: "+processDefId);
			String activityDefId = SharkFunctions.getActivityDefId(processId, activityId);
			log.debug("activityDefId: "+activityDefId);
			
			FromTemplateService fts = new FromTemplateService();
			List<FormTemplate> list = null;
			// With fromAllUsers true, the user id is left out and templates of every user are
			// listed.
			if(fromAllUsers) {
				list = fts.getAll(activityDefId, processDefId);
			} else {
				list = fts.getAll(activityDefId, processDefId, userId);
			}
			
			for(FormTemplate ft : list) {
				ft.setBlobData(null);
			}
			
			msg.setData(list);
			msg.setStatus(0);
		} catch (Exception e) {
			log.error(e, e);
			
			msg.setStatus(-1);
			// The error text depends only on whether the session has a user, not on the exception
			// type; the exception text still goes into data.
			if(Tools.isNullOrEmpty(userId)) {
				msg.setErrorMsg("Użytkownik nie jest zalogowany.");
			} else {
				msg.setErrorMsg("Wystąpił nieznany błąd podczas zapisywania konfiguracji.");
			}
			msg.setData(e.getMessage());
		}
		
		Gson gson = new Gson();
		PrintWriter pw = resp.getWriter();
		
		String j = gson.toJson(msg);
		log.debug(j);
		
		pw.print(j);
	}
}
