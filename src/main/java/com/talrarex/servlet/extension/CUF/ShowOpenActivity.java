/*
 * Redirects the caller to the last open activity of a process. doGet, which doPost also uses,
 * reads processId and asks ActivityManager for the activity id, then redirects to
 * ProcesActivity.do with that activity id and the process id. If no id is found, or any exception
 * is thrown, the caller is redirected to default.do instead.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ActivityManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *	Servlet wyszukuje ostatnie otwarte zadanie dla danego procesu i
 *	przekierowuje od razu do tego zadania. W przypadku bledu
 *	uzytkownik zostanie przekierowany na strone domyslna
 */
public class ShowOpenActivity extends HttpServlet
{
	public static Logger log = Logger.getLogger(ShowOpenActivity.class);
	
	private static final long serialVersionUID = 1L;
	
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request,response);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) 
		throws ServletException, IOException
	{
		String processId = req.getParameter("processId");
		
		log.debug("processId: " + processId);
		
		try
		{
			ActivityManager am = new ActivityManager();
			String activityId = am.getLastOpenActivity(processId);
			
			log.debug("Znalezione activityId: " + activityId);
			
			// A null id means the process has no open activity, so the user goes to the default
			// page.
			if(activityId == null)
			{
				log.warn("Nie znaleziono otwartego zadania dla procesu: " + processId);
				resp.sendRedirect("default.do");
				return;
			}
			
			resp.sendRedirect("ProcesActivity.do?activityId="+activityId+"&processKey="+processId);
		}
		catch(Exception ex)
		{
			// Only the process id is logged here, not the exception itself; the user still lands
			// on default.do.
			log.error("B\u0142\u0105d podczas przekierowania do otwartego zadania procesu: " + processId);
			resp.sendRedirect("default.do");
		}
	}
	
}
