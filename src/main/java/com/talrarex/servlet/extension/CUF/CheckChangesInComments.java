/*
 * Answers an AJAX request with one XML item that says whether a comment was added to a workflow
 * activity after the activity was activated. doPost reads the process id (param1) and activity id
 * (param), gets the activation time and the newest comment time through two static query helpers,
 * and compares them. Each helper opens its own connection through DBManagement, reads one long
 * column and closes the statement and connection in finally. The verdict, TRUE or FALSE, is
 * written under the key given by the dest parameter.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.database.DBManagement;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class CheckChangesInComments extends HttpServlet
 {
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(CheckChangesInComments.class);
    public CheckChangesInComments() 
    {
        super();
    }

	public void destroy()
	{
		super.destroy();
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
        log.trace("************ CheckChangesInComments Servlet ************");
		PrintWriter printWriter = null;
		String message;
		String dest;
		
		log.info("CheckChangesInCommentsAction");
	    String sProcessId = request.getParameter("param1");
	    log.info(sProcessId);
	    String sActivityId = request.getParameter("param");
	    log.info(sActivityId); 
	    dest = request.getParameter("dest");
	    
        message="TRUE";
	   
        // The two lookups are independent; either may come back null when its query finds no row.
        Date activatedTime = getActivatedTaskTime(sActivityId);
        Date commentTime = getCommentTime(sProcessId, sActivityId);
        
	    log.info("Activated time: " + activatedTime + " - CommentTime: " + commentTime);
	    
	    
	    // check ends true, and the answer FALSE, when either time is missing or the comment is
	    // older; e.g. activated 1000, comment 1500 gives TRUE, comment 900 gives FALSE, and equal
	    // times give TRUE because before() is strict.
	    boolean check = false;
	    if(activatedTime != null && commentTime != null)
	    {
	    	check = commentTime.before(activatedTime);
	    }
	    else
	    {
	    	check = true;
	    }
	    if(check)
	    {
    		message="FALSE";
    	}
	    
	    AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		ajaxXmlBuilder.addItem(dest, message);
		// The content type with its charset is set before getWriter() so the writer encodes in
		// UTF-8.
		response.setContentType("text/xml;charset=UTF-8");
		
		printWriter = response.getWriter();		
		String sAjaxResponse = ajaxXmlBuilder.toString();
		printWriter.print(sAjaxResponse);        
	}  	  	    
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doPost(request, response);

	}  

	
	public void init() throws ServletException 
	{		
	}
	
	// Doubles single quotes so the value cannot leave its SQL string literal
	private static String escapeSqlLiteral(String value)
	{
		// String.valueOf turns a missing parameter into the text "null", so the query then looks
		// for that literal id instead of failing.
		return String.valueOf(value).replace("'", "''");
	}
	
	private Date getActivatedTaskTime(String sActivityId)
	{
		log.trace("************************* getActivatedTaskTime(sActivityId=" + sActivityId + ") ********************");	
	    Date result = null;
	    Long temp = null;
		log.info("getActivatedTaskTime");
		String sQuery = "select activated from activities where id = '" + escapeSqlLiteral(sActivityId) + "'";
		String sValue = "activated";
		temp = doSelectQuery(sQuery, sValue);
		log.info("actTime OK");
		if(temp != null)
		{
			result = longToDate(temp);
		}
		return result;
	}
	
	
	private Date getCommentTime(String sProcessId, String sActivityId)
	{
		log.trace("************************* getCommentTime(sProcessId=" + sProcessId + ", sActivityId=" + sActivityId + ") ********************");
		Date result = null;
	    Long temp = null;
		log.info("getCommentTime");	
	    // Rows are sorted ascending and doSelectDateQuery keeps the last row it reads, so the
	    // result is the newest comment time for this process and activity.
	    String sQuery = "select timestamp from pm_activitycomments where processid = '" + escapeSqlLiteral(sProcessId) + "' and activityid = '" + escapeSqlLiteral(sActivityId) + "' order by timestamp asc ";
	    String sValue = "timestamp";
	    temp = doSelectDateQuery(sQuery, sValue);
	    log.info("comTime OK");
	    
		if(temp != null)
		{
			result = longToDate(temp);
		}
		return result;
	}
	
	private Date longToDate(Long time) 
	{
		log.trace("************************* longToDate(time=" + time + ") ********************");

		// Callers pass only non-null values, so unboxing here cannot fail.
		return new Date(time.longValue());
	}
	
	
	/**
	 * Returns the named long column of the last row the query yields, or null when there are no
	 * rows or the connection reports closed. A SQL NULL reads as 0 through getLong, which
	 * longToDate turns into the epoch. Any failure is logged and rethrown unchecked, so it leaves
	 * doPost uncaught; the statement and connection are closed either way.
	 */
	public static Long doSelectQuery(String sQuery, String sValue)
	{
		log.trace("************************* doSelectQuery(sQuery=" + sQuery + ", sValue=" + sValue + ") ********************");
		Long result = null;
		Connection con = null;
		Statement st = null;
		
		try
		{
			con = DBManagement.ConnectToDB();
			if (con.isClosed() == false)
			{
				st = con.createStatement();
				ResultSet rs = null;

				log.info("Query: " + sQuery);
				rs = st.executeQuery(sQuery);
				log.info("Query completed");
				
				// Each row overwrites result, so with several rows only the last survives.
				while(rs.next())
				{
					result = rs.getLong(sValue);
				}
			}
		}
		
		catch (Exception e)
		{
			log.error("Exception: " + e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
		finally
		{
			if(st != null)
			{
				try
				{
					// Closing the statement also closes its ResultSet, which is not closed on its
					// own.
					st.close();
				}catch(SQLException sqle)
				{
					log.error(sqle.getMessage(), sqle);
				}
				st = null;
			}
			if(con != null)
			{
				// The connection goes back through DBManagement, the same class that supplied it.
				DBManagement.CloseConnection(con);
			}
		}		
		return result;
	}
	
	/**
	 * Same steps and result rules as doSelectQuery: last row's column, null when no rows, failures
	 * rethrown unchecked.
	 */
	public static Long doSelectDateQuery(String sQuery, String sValue)
	{
		log.trace("************************* doSelectDateQuery(sQuery=" + sQuery + ", sValue=" + sValue + ") ********************");
		Long result = null;
		Connection con = null;
		Statement st = null;
		
		try
		{
			con = DBManagement.ConnectToDB();
			if (con.isClosed() == false)
			{
				st = con.createStatement();
				ResultSet rs = null;

				log.info("Query: " + sQuery);
				rs = st.executeQuery(sQuery);
				log.info("Query completed");
				
				while(rs.next())
				{
					result = rs.getLong(sValue);
				}
			}
		}
		
		catch (Exception e)
		{
			log.error("Exception: " + e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
		finally
		{
			if(st != null)
			{
				try
				{
					st.close();
				}catch(SQLException sqle)
				{
					log.error(sqle.getMessage(), sqle);
				}
				st = null;
			}
			if(con != null)
			{
				DBManagement.CloseConnection(con);
			}
		}		
		return result;
	}
}
