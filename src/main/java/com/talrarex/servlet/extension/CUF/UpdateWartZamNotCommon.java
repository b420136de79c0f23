/*
 * Servlet that sets a new order amount for an order: it writes the value into one workflow
 * activity's context and into the context of each process linked to the order, then updates the
 * order's row in a database table chosen by the request. It answers with a small AJAX XML
 * document, or with HTTP 500 on failure.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.CUF.util.extension.NotCommonGetData;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/**
 * Servlet implementation class for Servlet: UpdateWartZamNotCommon
 * 
 */
public class UpdateWartZamNotCommon extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	public static Logger log = Logger.getLogger(UpdateWartZamNotCommon.class); 
	public UpdateWartZamNotCommon() {
		super();
	}

	/**
	 * 
	 * @see Servlet#init()
	 */
	public void init() throws ServletException {
	}

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request,response);
	}
	
	/**
	 * param is the activity id, param1 its process id, param2 the order number, param3 the amount,
	 * param4 the table name, and dest the key to echo back.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* UpdateWartZamNotCommon Servlet ********************");
		
		PrintWriter out = null;
		try{
			AjaxXmlBuilder axb = new AjaxXmlBuilder();
			
			String sActivity = request.getParameter("param");
			String sProcess = request.getParameter("param1");
			
			String sOrder = request.getParameter("param2");
			String sAmount = request.getParameter("param3");
			String sTable = request.getParameter("param4");
			
			String sDestination = request.getParameter("dest");
			
		
			updateAmount(sOrder,sActivity,sProcess,sAmount,sTable);
			
			// The reply holds a single item whose name and value are both the dest parameter.
			axb.addItem(sDestination, sDestination);
			
			response.setContentType("text/xml;charset=UTF-8");
			out = response.getWriter();
			String sAjaxResponse = axb.toString();
			out.print(sAjaxResponse);
			
		}catch(Exception e){
			log.error(e.getMessage(),e);
			// Failures produce only a log entry and a 500 status, and only if the response has not
			// been committed.
			if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns information about the servlet.
	 * 
	 * @return String information about this servlet
	 */
	public String getServletInfo() {
		return "This is my default servlet created by Eclipse";
	}
	
	/**
	 * Repeats its work once per process id that NotCommonGetData returns for the order; when it
	 * returns none, nothing is changed at all, not even the activity.
	 */
	private static void updateAmount(String sOrderId,String sActivity,String sProcess,String sAmount, String sTable) throws SQLException{
		log.trace("***************** updateAmount(sOrderId="+sOrderId+", sActivity="+sActivity+", sProcess="+sProcess+", sAmount="+sAmount+", sTable="+sTable+") ***********************");
		ArrayList<String> sList = NotCommonGetData.getProcessId(sOrderId);
		int iAListSize = sList.size();
		
		
		ExecutionAdministration ea = null;
		Connection con = null;
		for(int j=0;j<iAListSize;j++){
			try {
				// the table name cannot be bound as a parameter, so only plain identifiers are accepted
				if (sTable == null || !sTable.matches("[A-Za-z0-9_.]+")) {
					throw new IllegalArgumentException("Invalid table name: " + sTable);
				}
				// Each iteration opens its own administrator session to the workflow engine and
				// its own database connection.
				String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]","");
				String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
				ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
				ea.connect(username, password, "KlientTestowy", null);

				WfActivity wfActivity = SharkFunctions.GetWfActivity(ea, sProcess, sActivity);
				Map<String, Object> mActivityMap = SharkFunctions.GetActivityContext(wfActivity);
				mActivityMap.put("wartosc_zamowienia", sAmount);
				// The activity context is rewritten with the same value on every iteration,
				// whereas the process context written below is a different process each time.
				SharkFunctions.setActivityContext(sProcess, sActivity, mActivityMap);
				
				
				WfProcess wfProcess = SharkFunctions.GetWfProcess(ea, sList.get(j));
				Map<String, Object> mProcessMap = SharkFunctions.GetProcessContext(wfProcess);
				mProcessMap.put("wartosc_zamowienia", sAmount);
				SharkFunctions.SetProcessContext(wfProcess, mProcessMap);
				
				con = InternalDataBase.connect();
				// Both values are bound as parameters, so only the table name is concatenated into
				// the SQL.
				String query = "UPDATE "+sTable+" SET wartosc_zamowienia=? WHERE nr_zamowienia=?";
				try (PreparedStatement statement = con.prepareStatement(query)) {
					statement.setString(1, sAmount);
					statement.setString(2, sOrderId);
					statement.executeUpdate();
				}

			} catch (Exception e) {
				log.error(e.getMessage(),e);
				// Rethrowing ends the loop, so processes after the failing one are not updated,
				// while changes already made stay in place.
				throw new SQLException(e.getMessage(), e);
			} finally {
				// Both handles are reset to null, so the next iteration's finally never closes
				// them a second time.
				if(con != null) InternalDataBase.distconnect(con);
				con = null;
				if(ea != null) {
					try { ea.disconnect(); } catch (Exception ex) { log.error(ex.getMessage(),ex); }
					ea = null;
				}
			}
		}
	}
}
