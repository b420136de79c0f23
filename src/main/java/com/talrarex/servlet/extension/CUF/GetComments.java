/*
 * Returns, as a JSON array serialized by Gson, the comments that SharkClientFunctions finds for an
 * activity of a process, given by the activityId and processId request parameters; doPost
 * delegates to doGet.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.CommentsTable;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetComments extends HttpServlet {

	public static Logger log = Logger.getLogger(GetComments.class);
	private static final long serialVersionUID = 1L;

	public void destroy() {
		super.destroy();
	}
	
	public void init() throws ServletException {
		super.init();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse resp)
			throws ServletException, IOException	{
		
		log.trace("***************GetComments( )***************");
		
		String activityId = request.getParameter("activityId");
		String processId = request.getParameter("processId");
		
		log.debug("processId: " + processId);
		log.debug("activityId: " + activityId);
		
		log.debug("Pobieram komentarze");
		// There is no try block here, so any exception from the lookup or the write reaches the
		// servlet container.
		List<CommentsTable> comments = SharkClientFunctions.getCommentsFromActivity(activityId, processId);
		
		log.debug("Liczba pobranych komentarzy: " + comments.size());
		
		Gson gson = new Gson();
                
	    // Each CommentsTable object becomes one JSON object in the array, and an empty list gives
	    // [].
	    String msg = gson.toJson(comments);
	    log.debug("wysyałam odpowiedz: " + msg);
	    resp.getWriter().print(msg);
	}
}
