package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.NotCommonGetData;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.IOException;
import java.io.PrintWriter;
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

public class ChangeOrderStatusNotCommon extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(ChangeOrderStatusNotCommon.class);

	/**
	 * Constructor of the object.
	 */
	public ChangeOrderStatusNotCommon() {
		super();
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
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		out.println("<HTML>");
		out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
		out.println("  <BODY>");
		out.print("    This is ");
		out.print(this.getClass());
		out.println(", using the GET method");
		out.println("  </BODY>");
		out.println("</HTML>");
		out.flush();
		out.close();
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to
	 * post.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		log.trace("************************* ChangeOrderStatusNotCommon Servlet ********************");
		// Instance printWriter
		PrintWriter printWriter = null;
		try {

			// Declaration of "AjaxXmlBuilder" object
			AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();

			// String var initialization
			String sOrderId = request.getParameter("param");
			String sOrderStatus = request.getParameter("param2");
			String sActivity = request.getParameter("param3");
			String sProcess = request.getParameter("param4");
			String sNrZamowienia = request.getParameter("param5");
			String sWartoscZam = request.getParameter("param6");
			String sNazwa = request.getParameter("param7");
			String sKod = request.getParameter("param8");
			String sTowar = request.getParameter("param9");
			String sIlosc = request.getParameter("param10");
			String sCenaJedn = request.getParameter("param11");
			String sWartoscPoz = request.getParameter("param12");
			String sDestination = request.getParameter("dest");

			log.debug("Change order status with id: " + sOrderId + " on: " + sOrderStatus );

			changeOrderStatusInOrderProcess( sOrderId, sOrderStatus, sProcess, sActivity, sNrZamowienia, 
					sWartoscZam, sNazwa, sKod, sTowar, sIlosc, sCenaJedn, sWartoscPoz );

			ajaxXmlBuilder.addItem(sDestination, sDestination);

			// Set content type
			response.setContentType("text/xml;charset=UTF-8");

			printWriter = response.getWriter();

			String sAjaxResponse = ajaxXmlBuilder.toString();
				
			printWriter.print(sAjaxResponse);
		}catch (Exception e){
			log.error(e.getMessage(),e);
			if (!response.isCommitted()){
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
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
	 * Initialization of the servlet. <br>
	 * 
	 * @throws ServletException
	 *             if an error occure
	 */
	public void init() throws ServletException {
	}

	/**
	 * This method sets the order status (status_podpiecia_zamowienia) in the context of every 
	 * process found for the order and saves this change to DB, then updates the invoice process.  
	 * 
	 * @param  sOrderId The number of order
	 */
	private static void changeOrderStatusInOrderProcess(final String sOrderId, final String sOrderStatus, 
				final String sProcess, final String sActivity, final String sNrZamowienia, final String sWartoscZam, 
				final String sNazwa, final String sKod, final String sTowar, final String sIlosc, final String sCenaJedn, 
				final String sWartoscPoz ){

		log.trace("***************** changeOrderStatusInOrderProcess(" +
				"sOrderId=" + sOrderId +
				", sOrderStatus=" + sOrderStatus +
				", sProcess=" + sProcess +
				", sActivity=" + sActivity +
				", sNrZamowienia=" + sNrZamowienia +
				", sWartoscZam=" + sWartoscZam +
				", sNazwa=" + sNazwa +
				", sKod=" + sKod +
				", sTowar=" + sTowar +
				", sIlosc=" + sIlosc +
				", sCenaJedn=" + sCenaJedn +
				", sWartoscPoz=" + sWartoscPoz +
			") ***********************");
		
		ArrayList<String> sList = NotCommonGetData.getProcessId(sOrderId);		
		int iAListSize = sList.size();
		WfProcess wfProcess;
		Map<String, Object> mProcessMap;
		ExecutionAdministration ea = null;

		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessId(sProcess);			
		
		try {
			// Get user login for connect to ea
			String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
				
			// Get user pass for connect to ea
			String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
				
			// Get execution administration object
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();

			// Connect to "ExecutionAdministration" with using service account
			ea.connect(username, password, "KlientTestowy", null);

			for (int j = 0; j < iAListSize; j++){
				
				wfProcess = SharkFunctions.GetWfProcess(ea, sList.get(j));
				mProcessMap = SharkFunctions.GetProcessContext(wfProcess);			
				mProcessMap.put("status_podpiecia_zamowienia",sOrderStatus);

				//Save process variables to shark database
				SharkFunctions.SetProcessContext(wfProcess, mProcessMap);
				
				DBManagement dbm = new DBManagement();
				dbm.SaveVariableValuesToDB(pack, wfProcess, mProcessMap);
				
			}
		
		setValueInInvoiceProcess(ea, sProcess, sActivity, sNrZamowienia, sWartoscZam, sNazwa, 
				sKod, sTowar, sIlosc, sCenaJedn, sWartoscPoz, pack);
		}catch(Exception e){
			log.error(e.getMessage(),e);
			throw new RuntimeException(e);
		}finally{
			if (ea != null){
				try {
					ea.disconnect();
				}catch(Exception e){
					log.error(e.getMessage(),e);
				}
			}
		}
	}
	
	
	/**
	 * This method sets the order values in the activity and process context and this change is saved to DataBase. 
	 * 
	 * @param  ea ExecutionAdministration object
	 * @param  sProcess Id of the invoice process instance
	 * @param  sActivity Id of the activity
	 * @param  pack Package used to save the variables
	 */	
	private static void setValueInInvoiceProcess(ExecutionAdministration ea, final String sProcess, 
			final String sActivity, final String sNrZamowienia, final String sWartoscZam, final String sNazwa, 
			final String sKod, final String sTowar, final String sIlosc, final String sCenaJedn, 
			final String sWartoscPoz, org.enhydra.shark.xpdl.elements.Package pack){

		log.trace("***************** setValueInInvoiceProcess(ExecutionAdministration" +
			", sProcess=" + sProcess + 
			", sActivity=" + sActivity +
			", sNrZamowienia=" + sNrZamowienia + 
			", sWartoscZam=" + sWartoscZam +
			", sNazwa=" + sNazwa +
			", sKod=" + sKod + 
			", sTowar=" + sTowar +
			", sIlosc=" + sIlosc +
			", sCenaJedn=" + sCenaJedn + 
			", sWartoscPoz=" + sWartoscPoz +
			", Package) ***********************");
		
		try{
			
			DBManagement dbm = new DBManagement();
			WfActivity wfActivity;
			Map<String, Object> mActivityMap;			
			WfProcess wfProcess;
			Map<String, Object> mProcessMap;

			wfActivity = SharkFunctions.GetWfActivity(ea, sProcess, sActivity);
			mActivityMap = SharkFunctions.GetActivityContext(wfActivity);
			mActivityMap.put("nr_zamowienia", sNrZamowienia);			
			mActivityMap.put("wartosc_zamowienia_tab", sWartoscZam);			
			mActivityMap.put("nazwa_tab", sNazwa);			
			mActivityMap.put("kod_dostawcy_tab", sKod);			
			mActivityMap.put("towar", sTowar);
			mActivityMap.put("ilosc", sIlosc);			
			mActivityMap.put("cena_jednostkowa", sCenaJedn);			
			mActivityMap.put("wartosc_pozycji", sWartoscPoz);
			
			SharkFunctions.setActivityContext(sProcess, sActivity, mActivityMap);
	
			wfProcess = SharkFunctions.GetWfProcess(ea, sProcess);
			mProcessMap = SharkFunctions.GetProcessContext(wfProcess);
			mProcessMap.put("nr_zamowienia", sNrZamowienia);			
			mProcessMap.put("wartosc_zamowienia_tab", sWartoscZam);			
			mProcessMap.put("nazwa_tab", sNazwa);			
			mProcessMap.put("kod_dostawcy_tab", sKod);			
			mProcessMap.put("towar", sTowar);
			mProcessMap.put("ilosc", sIlosc);			
			mProcessMap.put("cena_jednostkowa", sCenaJedn);			
			mProcessMap.put("wartosc_pozycji", sWartoscPoz);

			SharkFunctions.SetProcessContext(wfProcess, mProcessMap);

			dbm.SaveVariableValuesToDB(pack, wfProcess, mProcessMap);
			
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
	}
}
