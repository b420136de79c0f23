/*
 * Serves a notification-configuration grid over POST, with the xaction parameter choosing the
 * operation. "read" returns a process's stored configurations as {"records": [...]}, or a new
 * empty set when type is "empty". "update" saves one configuration parsed from the records JSON,
 * and "destroy" deletes the record whose id is in records. "globalConfig" sets the enabled flag on
 * every configuration stored under "default_configuration". Each branch works through
 * NotificationConfigurationDAO, and any exception becomes a 500 response with {"success": false}.
 */
package com.talrarex.servlet.notifications;

import com.google.gson.Gson;
import com.talrarex.database.notifications.NotificationConfiguration;
import com.talrarex.database.notifications.NotificationConfigurationDAO;
import com.talrarex.util.json.extjs.gson.GsonFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NotificationConfigurationGridServlet extends HttpServlet {

	private static final long serialVersionUID = -517564114010892629L;
	private static Logger log = Logger.getLogger(NotificationConfigurationGridServlet.class);
	
	
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		try 
		{
			// xaction picks the operation. The checks below are separate ifs, but each compares
			// against a different literal, so at most one branch runs per request.
			String xaction = req.getParameter("xaction");
			/*
			 * Pobieranie
			 */
			if(xaction.equals("read"))
			{
				String processDefId = req.getParameter("processId");
				String type = req.getParameter("type");
				log.info("Pobieranie konfiguracji dla procesu: "+processDefId);
				List<NotificationConfiguration> configurations;
				// Any type other than "empty", including none, loads the stored configurations;
				// "empty" has the DAO build a new set for the process instead.
				if(type!=null && type.equals("empty"))
				{
					configurations = NotificationConfigurationDAO.createEmptyConfiguration(processDefId);
				}
				else
				{
					configurations = NotificationConfigurationDAO.get(processDefId);
				}
						
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("records", configurations);
				String gsoned = GsonFactory.getGson().toJson(result);
				log.debug(gsoned);
				resp.getWriter().write(gsoned);
			}
			/*
			 * Zapisywanie
			 */
			if(xaction.equals("update"))
			{
				String gsoned = req.getParameter("records");
				log.info("Zapisywanie konfiguracji");
				log.debug(gsoned);
				Gson gson = GsonFactory.getGson();
				// In an update, records holds a single JSON object rather than an array, so each
				// request saves one configuration.
				NotificationConfiguration configuration = gson.fromJson(gsoned, NotificationConfiguration.class);
				NotificationConfigurationDAO.save(configuration);
				log.debug("Zapisano");
				log.debug("Budowanie odpowiedzi");
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("success", true);
				String serializedResponse = gson.toJson(result);
				log.debug(serializedResponse);
				// auditSuccess is set only after the save returned without throwing; a failed save
				// skips it and goes to the catch block.
				req.setAttribute("auditSuccess", true);
				resp.getWriter().write(serializedResponse);
			}
			/*
			 * Usuwanie
			 */
			if(xaction.equals("destroy"))
			{
				// For destroy, records carries the numeric id as plain text, so a non-numeric
				// value throws NumberFormatException and ends in the 500 response.
				long recordId = Long.valueOf(req.getParameter("records"));
				log.info("Usuwanie konfiguracji");
				log.debug(recordId);
				NotificationConfigurationDAO.delete(recordId);
				log.debug("Zapisano");
				log.debug("Budowanie odpowiedzi");
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("success", true);
				String serializedResponse = GsonFactory.getGson().toJson(result);
				log.debug(serializedResponse);
				req.setAttribute("auditSuccess", true);
				resp.getWriter().write(serializedResponse);
			}
			if(xaction.equals("globalConfig"))
			{
				log.debug("Zmiana ustawień");
				String value = req.getParameter("value");
				List<NotificationConfiguration> configurations;
				
				// The global switch flips the flag on each default configuration and saves them
				// one at a time.
				configurations = NotificationConfigurationDAO.get("default_configuration");
				 
				// A value other than enable or disable saves nothing and sets no audit flag. This
				// branch writes no response body in any case.
				if(value.equals("enable"))
				{
					for(NotificationConfiguration notificationConfiguration:configurations)
					{
						notificationConfiguration.setEnabled(true);
						NotificationConfigurationDAO.save(notificationConfiguration);
					}
					req.setAttribute("auditSuccess", true);
				}
				if(value.equals("disable"))
				{
					for(NotificationConfiguration notificationConfiguration:configurations)
					{
						notificationConfiguration.setEnabled(false);
						NotificationConfigurationDAO.save(notificationConfiguration);
					}
					req.setAttribute("auditSuccess", true);
				}
				
				
			}
		} 
		catch (Exception e) 
		{
			log.error(e.getLocalizedMessage(), e);
			log.debug("Budowanie odpowiedzi");
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("success", false);
			String serializedResponse = GsonFactory.getGson().toJson(result);
			log.debug(serializedResponse);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.getWriter().write(serializedResponse);
		}
		
	}
	
}
