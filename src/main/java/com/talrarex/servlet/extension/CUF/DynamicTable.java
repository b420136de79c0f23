/*
 * Serves AJAX requests that read or change a six-column table held in workflow process variables.
 * doGet forwards to doPost. doPost first checks that the session user holds an open assignment in
 * the given process, then acts on the option parameter: "supplier" and "record" write the same
 * change into the given process and into the first process found for the order, while "search"
 * filters the given process's table. Each branch connects an ExecutionAdministration under the
 * administrator account through the shared local ea, which the finally block disconnects. The
 * reply is an AjaxXmlBuilder list with one item per column, built from the search result or, for
 * other options, from NotCommonGetData.addSupplierAndGetData.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.CUF.util.extension.NotCommonGetData;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class DynamicTable extends HttpServlet {

	/**
	 * Shared static logger, also used by the static checkNull helper.
	 */
	public static Logger log = Logger.getLogger(DynamicTable.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor of the object.
	 */
	public DynamicTable() {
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

		// GET requests take the same path as POST, so both reach the assignment check before any
		// data is read or changed.
		doPost(request, response);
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
		
		log.trace("************ DynamicTable Servlet ************");
		// Instance printWriter
		PrintWriter printWriter = null;
		// map holds the context of the process named by param2, and map1 holds the context of the
		// order's first process; each branch replaces them with the fetched contexts.
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> map1 = new HashMap<String, Object>();
		// table receives the result of DynamicTableFunctions for the given process and is read by
		// the search reply; table1 is the matching result for the order's process.
		Map<String, Object> table = null;
		Map<String, Object> table1 = null;
		// Declared outside the try so the finally block can disconnect whichever branch connected
		// it.
		ExecutionAdministration ea = null;
		
		try {

			// Declaration of "AjaxXmlBuilder" object
			AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
			// String var initialization
			
			String sOrder = request.getParameter("param");
			// param1 selects the action, param2 is the process instance id, and param3 carries the
			// six column values separated by semicolons.
			String sOption = request.getParameter("param1");
			String sProcessId = request.getParameter("param2");
			String sRecord = request.getParameter("param3");

			// only a user with an open task of the process reads or changes its tables
			boolean bAssigned = false;
			// Collects the process's assignments whose activities are running or not yet started;
			// the map values are arrays, so each array is walked in turn.
			for (WfAssignment[] assignments : SharkFunctions.getWfAssignments(sProcessId, new String[] { "open.running", "open.not_running.not_started" }).values()) {
				for (WfAssignment assignment : assignments) {
					// Once a match is found, the short-circuit || skips later comparisons; the
					// session attribute "username" is compared with each assignee's resource key.
					bAssigned = bAssigned || assignment.assignee().resource_key().equals(request.getSession().getAttribute("username"));
				}
			}
			// Without a matching assignment the request ends with 403 before any connection is
			// made, so ea stays null and the finally block does nothing.
			if (!bAssigned) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			// The option checks are separate ifs compared case-insensitively, so "Supplier" also
			// matches this branch.
			if (sOption.compareToIgnoreCase("supplier")==0){

				// The inner catch answers 500 and returns; this outer catch only logs an exception
				// raised while sending that error, after which processing goes on to the next
				// option check.
				try{
					log.trace("Add Supplier");
					try {
						DBManagement dbm = new DBManagement();
						WfProcess wfProcess;
						WfProcess wfProcess1;
						org.enhydra.shark.xpdl.elements.Package pack;
						// Get user login for connect to ea
						String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
						
						// Get user pass for connect to ea
					String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);

						// Get execution administration object
						ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();

						// Connect to "ExecutionAdministration" with using service account
						ea.connect(username, password, "KlientTestowy", null);

						// These six variable names form the table's columns; both processes are
						// read and written on exactly these keys.
						String [] colIDs = {"nazwa_tab", "kod_dostawcy_tab", "towar", "ilosc", "cena_jednostkowa", "wartosc_pozycji"}; 
						ArrayList<String> pID =  NotCommonGetData.getProcessId(sOrder);
						wfProcess = SharkFunctions.GetWfProcess(ea, sProcessId);
						// Only the first process id returned for the order is used.
						wfProcess1 = SharkFunctions.GetWfProcess(ea, pID.get(0));
						map = SharkFunctions.GetProcessContext(wfProcess);
						map1 = SharkFunctions.GetProcessContext(wfProcess1);

						Map<String,String> conditions = new HashMap<String,String>();
						// Selects the records whose nazwa_tab is the empty string.
						conditions.put("nazwa_tab","");						

						Map<String, String> toUpdate = new HashMap<String, String>();
						// The two filled columns come from the order process's "nazwa" and
						// "kod_dostawcy" variables; if either is absent, toString throws and the
						// request answers 500.
						toUpdate.put("nazwa_tab",map1.get("nazwa").toString());
						toUpdate.put("kod_dostawcy_tab",map1.get("kod_dostawcy").toString());						

						table = DynamicTableFunctions.updateRecordsAllConditions(map, colIDs, conditions, toUpdate);
						table1 = DynamicTableFunctions.updateRecordsAllConditions(map1, colIDs, conditions, toUpdate);						

						// Copies the six updated columns back into the full context maps, whose
						// other variables stay as fetched, before both are written.
						for (int i=0; i<colIDs.length; i++){
							map.put(colIDs[i], table.get(colIDs[i]));
							map1.put(colIDs[i], table1.get(colIDs[i]));
						}
						SharkFunctions.SetProcessContext(wfProcess, map);
						SharkFunctions.SetProcessContext(wfProcess1, map1);

						// One package, looked up by the given process id, is used to save both
						// processes.
						pack = SharkFunctions.getPackageManager().getPackageByProcessId(sProcessId);

						// Each context is first set in the Shark process and then saved to the
						// database through DBManagement.
						dbm.SaveVariableValuesToDB(pack, wfProcess, map);
						dbm.SaveVariableValuesToDB(pack, wfProcess1, map1);
						
					} catch(Exception e) {
						log.error(e.getMessage(),e);
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
				}catch(Exception e){
					log.error(e.getMessage(),e);
				}

			}

			if (sOption.compareToIgnoreCase("record")==0){

				try{
					log.trace("Add Records");
					try{
						DBManagement dbm = new DBManagement();
						WfProcess wfProcess;
						WfProcess wfProcess1;
						org.enhydra.shark.xpdl.elements.Package pack;
						// Get user login for connect to ea
						String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");

						// Get user pass for connect to ea
					String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);

						// Get execution administration object
						ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();

						// Connect to "ExecutionAdministration" with using service account
						ea.connect(username, password, "KlientTestowy", null);

						String [] colIDs = {"nazwa_tab", "kod_dostawcy_tab", "towar", "ilosc", "cena_jednostkowa", "wartosc_pozycji"}; 

						ArrayList<String> pID =  NotCommonGetData.getProcessId(sOrder);
						wfProcess = SharkFunctions.GetWfProcess(ea, sProcessId);
						wfProcess1 = SharkFunctions.GetWfProcess(ea, pID.get(0));
						map = SharkFunctions.GetProcessContext(wfProcess);
						map1 = SharkFunctions.GetProcessContext(wfProcess1);

						// The limit -1 keeps trailing empty fields, so "a;b;;;;" gives six
						// elements with the last four empty instead of two.
						String[] tab = sRecord.split(";",-1);

						Map<String, String> toAdd = new HashMap<String, String>();

						// After the split on semicolons, commas inside each field are turned into
						// semicolons, so field text "x,y" is stored as "x;y".
						tab[0] = tab[0].replaceAll(",", ";");
						tab[1] = tab[1].replaceAll(",", ";");						
						tab[2] = tab[2].replaceAll(",", ";");
						tab[3] = tab[3].replaceAll(",", ";");
						tab[4] = tab[4].replaceAll(",", ";");
						tab[5] = tab[5].replaceAll(",", ";");

						toAdd.put("nazwa_tab", tab[0]);
						toAdd.put("kod_dostawcy_tab", tab[1]);
						toAdd.put("towar", tab[2]);
						toAdd.put("ilosc", tab[3]);						
						toAdd.put("cena_jednostkowa", tab[4]);
						toAdd.put("wartosc_pozycji", tab[5]);

						// The same new record is added to both tables.
						table = DynamicTableFunctions.addRecords(map, colIDs, toAdd);
						table1 = DynamicTableFunctions.addRecords(map1, colIDs, toAdd);		

						for (int i=0; i<colIDs.length; i++){
							map.put(colIDs[i], table.get(colIDs[i]));
							map1.put(colIDs[i], table1.get(colIDs[i]));
						}
						SharkFunctions.SetProcessContext(wfProcess, map);
						SharkFunctions.SetProcessContext(wfProcess1, map1);

						pack = SharkFunctions.getPackageManager().getPackageByProcessId(sProcessId);
						
						dbm.SaveVariableValuesToDB(pack, wfProcess, map);
						dbm.SaveVariableValuesToDB(pack, wfProcess1, map1);

					} catch(Exception e) {
						log.error(e.getMessage(),e);
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
				}catch(Exception e){
					log.error(e.getMessage(),e);
				}
			}

			if (sOption.compareToIgnoreCase("search")==0){

				try{					
					log.trace("Search for Records");					
					try{
						// Get user login for connect to ea
						String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
						
						// Get user pass for connect to ea
					String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);

						// Get execution administration object
						ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();

						// Connect to "ExecutionAdministration" with using service account
						ea.connect(username, password, "KlientTestowy", null);

						String [] colIDs = {"nazwa_tab", "kod_dostawcy_tab", "towar", "ilosc", "cena_jednostkowa", "wartosc_pozycji"}; 

						// Search reads only the process named by param2, not the order's process.
						WfProcess wfProcess = SharkFunctions.GetWfProcess(ea, sProcessId);
						map = SharkFunctions.GetProcessContext(wfProcess);

						String[] tab = sRecord.split(";",-1);

						Map<String,String> conditions = new HashMap<String,String>();
						String help;

						// Only non-empty fields become conditions, using the same
						// comma-to-semicolon conversion as the record branch.
						if (tab[0].compareToIgnoreCase("")!=0){
							help = tab[0].replaceAll(",", ";");						
							conditions.put("nazwa_tab",help);
						}
						if (tab[1].compareToIgnoreCase("")!=0){
							help = tab[1].replaceAll(",", ";");						
							conditions.put("kod_dostawcy_tab",help);
						}
						if (tab[2].compareToIgnoreCase("")!=0){
							help = tab[2].replaceAll(",", ";");						
							conditions.put("towar",help);
						}
						if (tab[3].compareToIgnoreCase("")!=0){
							help = tab[3].replaceAll(",", ";");						
							conditions.put("ilosc",help);
						}
						if (tab[4].compareToIgnoreCase("")!=0){
							help = tab[4].replaceAll(",", ";");						
							conditions.put("cena_jednostkowa",help);
						}
						if (tab[5].compareToIgnoreCase("")!=0){
							help = tab[5].replaceAll(",", ";");						
							conditions.put("wartosc_pozycji",help);
						}
						// When every field is empty, a single condition on wartosc_pozycji with
						// the value "brak_warunkow" is used in place of an empty condition map.
						if (conditions.size()==0) conditions.put("wartosc_pozycji", "brak_warunkow");

						// table holds the matching records and is read by the reply below.
						table = DynamicTableFunctions.findRecordsAllConditions(map, colIDs, conditions);
						
					} catch(Exception e) {
						log.error(e.getMessage(),e);
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
				}catch(Exception e){
					log.error(e.getMessage(),e);
				}
			}

			// Any option other than "search", including "supplier", "record" or an unknown value,
			// takes the else branch.
			if (sOption.compareToIgnoreCase("search")==0){

				String sTemp = "";
				
				// checkNull maps a missing column to "", and an empty value is sent as the text
				// "null", so the client always receives all six items.
				sTemp = checkNull(table, "nazwa_tab");			
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("nazwa_tab", sTemp);
				else ajaxXmlBuilder.addItem("nazwa_tab","null");
				
				sTemp = checkNull(table, "kod_dostawcy_tab");
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("kod_dostawcy_tab", sTemp);
				else ajaxXmlBuilder.addItem("kod_dostawcy_tab","null");

				sTemp = checkNull(table, "towar");			
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("towar", sTemp);
				else ajaxXmlBuilder.addItem("towar","null");

				sTemp = checkNull(table, "ilosc");			
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("ilosc", sTemp);
				else ajaxXmlBuilder.addItem("ilosc","null");

				sTemp = checkNull(table, "cena_jednostkowa");			
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("cena_jednostkowa", sTemp);			
				else ajaxXmlBuilder.addItem("cena_jednostkowa","null");

				sTemp = checkNull(table, "wartosc_pozycji");			
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("wartosc_pozycji", sTemp);
				else ajaxXmlBuilder.addItem("wartosc_pozycji","null");

			} else {

				// For non-search options the reply comes from addSupplierAndGetData with the order
				// id and two zero arguments, not from table or table1; empty values are again sent
				// as "null".
				HashMap<String,String> mapa = NotCommonGetData.addSupplierAndGetData(0, 0, sOrder);
				
				String sTemp = "";

				sTemp = mapa.get("nazwa_tab");				
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("nazwa_tab", sTemp);
				else ajaxXmlBuilder.addItem("nazwa_tab","null");			

				sTemp = mapa.get("kod_dostawcy_tab");				
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("kod_dostawcy_tab", sTemp);
				else ajaxXmlBuilder.addItem("kod_dostawcy_tab","null");

				sTemp = mapa.get("towar");				
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("towar", sTemp);
				else ajaxXmlBuilder.addItem("towar","null");

				sTemp = mapa.get("ilosc");				
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("ilosc", sTemp);
				else ajaxXmlBuilder.addItem("ilosc","null");

				sTemp = mapa.get("cena_jednostkowa");				
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("cena_jednostkowa", sTemp);			
				else ajaxXmlBuilder.addItem("cena_jednostkowa","null");

				sTemp = mapa.get("wartosc_pozycji");				
				if (sTemp.compareToIgnoreCase("")!=0) ajaxXmlBuilder.addItem("wartosc_pozycji", sTemp);
				else ajaxXmlBuilder.addItem("wartosc_pozycji","null");

			}

			// Set content type
			response.setContentType("text/xml;charset=UTF-8");
			// The reply is written only after the branches finish; a branch that failed has
			// already returned after sending 500.
			printWriter = response.getWriter();
			String sAjaxResponse = ajaxXmlBuilder.toString();				
			printWriter.print(sAjaxResponse);
			
		}catch (Exception e){
			// This catch only logs; no error status is sent from here.
			log.error(e.getMessage(),e);
		} finally {
			// Runs on every exit, including the 403 and 500 returns, and disconnects only if a
			// branch obtained ea.
			if (ea != null) {
				try {
					ea.disconnect();
				} catch (Exception e) {
					log.error(e.getMessage(),e);
				}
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
	 * Returns the field's value as a string, or "" when the key is absent or mapped to null; table
	 * must be non-null. For example, with {"ilosc": 5}, field "ilosc" gives "5" and field "towar"
	 * gives "".
	 */
	public static String checkNull(Map<String, Object> table, String field){

		log.trace("************************* checkNull(Map<String, Object>, field=" + field + ") ********************");
		String temp = "";
		
		if (table.get(field)!=null) temp = table.get(field).toString();
		else temp = "";
		
		return temp;
	}

}
