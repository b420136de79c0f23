/*
 * Servlet that answers a POST with an AjaxTags XML document holding one item, "dest", whose value
 * is a named variable read from an activity's context. When the variable is absent the item holds
 * an empty string. Any failure is logged and, if nothing has been sent yet, answered with HTTP
 * 500.
 */
package com.valdador.client.servlet;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class GetProcessValue extends HttpServlet
{
	private static final long serialVersionUID = -4272598521824320524L;
	public static Logger log = Logger.getLogger(GetProcessValue.class);
	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException 
	{
		// All three values come from request parameters; any that is missing is null.
		String variableName = request.getParameter("variableName");
		String sActivityId = request.getParameter("activityId");
		String sProcessId = request.getParameter("processId");
		PrintWriter printWriter=null;
		String sResult = "";
		try 
		{
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String,Object> activityContext = activityService.getActivityContext(sProcessId, sActivityId);
			if(activityContext.containsKey(variableName))
				sResult = (String)activityContext.get(variableName);
			AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
			ajaxXmlBuilder.addItem("dest", sResult);
			// The encoding is set before getWriter is called, because under the servlet API it
			// must precede getWriter to affect the writer's output.
			response.setContentType("text/xml");
	 	    response.setCharacterEncoding("UTF-8");
	 	    printWriter = response.getWriter();
	 	    String sAjaxResponse = ajaxXmlBuilder.toString();
	 	    printWriter.print(sAjaxResponse);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
			// Once part of the response has been sent, no error status can be set, so the failure
			// is only logged.
			if(!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
