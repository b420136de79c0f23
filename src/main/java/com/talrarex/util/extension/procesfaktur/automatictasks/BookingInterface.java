/*
 * Books a purchase invoice held in a workflow process's context map by calling a chain of stored
 * procedures over one Hibernate session, then writes status and routing data back to the workflow.
 * execute loads the activity and process context maps and publishes the process map to the static
 * ParamToSend.contextMap under a lock on ParamToSend.class. It then runs the header, item, posting
 * and pay-plan inserts and finally commitInIfs, all in one transaction. Each step describes the
 * procedure's positional arguments as an ordered list of ParamToSend entries and calls the
 * procedure once, or once per semicolon-separated row. A returned error text raises
 * IfsBookingException, which rolls the transaction back and is saved as a workflow comment.
 */
package com.talrarex.util.extension.procesfaktur.automatictasks;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.ClientUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Holds only static methods; the one piece of state shared between calls is
 * ParamToSend.contextMap.
 */
public class BookingInterface extends Object 
{
	public static Logger log = Logger.getLogger(BookingInterface.class);
	
	/**
	 * Tool-agent entry point. The three AppParameters carry the process id, the activity id and
	 * the SharkTransaction in their the_value fields. They are cast before the try block, so a
	 * value of the wrong type throws ClassCastException before any logging of failure or map
	 * saving happens.
	 */
	public static void execute(
			AppParameter s_processid,
			AppParameter s_activityid,
			AppParameter transaction)
			throws ClassNotFoundException 
	{
		String processId = (String)s_processid.the_value;
		String activityId = (String)s_activityid.the_value;
		SharkTransaction st = (SharkTransaction)transaction.the_value;
		
		log.info("BookingInterface - processid: " + processId + ", activityid: " + activityId);
				
		// Written to both maps in finally whatever the outcome, so the workflow gets the same
		// Action on success and on failure; only the status and the comment differ.
		String action = "poprawa_bledu_ksiegowego";
		// Stays empty on success; finally adds a workflow comment only when this is non-blank,
		// which happens only in the catch block.
		String commentText = "";
		
		Map<String, Object> activityContextMap = null;
		Map<String, Object> processContextMap = null;
		
		Session sess = null;
		Transaction tx = null;
		try
		{
			//Get activity data
			log.debug("Pobieranie map kontekstowych zadania i procesu.");
			activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
			processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);
			
			// Both maps must be non-null and non-empty; otherwise only an error is logged, no
			// procedure runs and finally still writes Action back.
			if(activityContextMap != null && activityContextMap.size() > 0 && processContextMap != null && processContextMap.size() > 0)
			{
				// ParamToSend reads its source values from a static field while it is being
				// constructed, so the assignment below and every ParamToSend built by the create
				// methods run under this lock; without it concurrent bookings could read each
				// other's process data.
				synchronized(ParamToSend.class)
				{
				ParamToSend.contextMap = processContextMap;
				
				sess = ClientUtils.getIfsSession();
				// One transaction spans every procedure call, so an exception in any later step
				// also rolls back the rows already inserted for this load.
				tx = sess.beginTransaction();
				
				// The header call returns the LOAD_ID that keys every later row; when it comes
				// back blank, the item, posting, pay-plan and commit steps are all skipped.
				String loadId = createInvoiceHeadData(processContextMap, sess);
				String voucherInfo = null;
				if(!StringUtils.isBlank(loadId))
				{
					// Items, postings and pay plan all carry loadId and run before commitInIfs,
					// which is passed only loadId and works on the rows loaded under it.
					createInvoiceItemData(loadId, processContextMap, sess);
					createInvoicePostData(loadId, processContextMap, sess);
					createInvoicePayPlanData(loadId, processContextMap, sess);
					
					voucherInfo = commitInIfs(loadId, processContextMap, sess);
				}
				}
				
				// Reached after the lock is released, and also when loadId was blank, in which
				// case only the header call has run.
				tx.commit();
				
				//Mark invoice as booked
				activityContextMap.put("status", "Zaksięgowana");
				processContextMap.put("status", "Zaksięgowana");
			}
			else
			{
				log.error("Problem w pobraniem mapy kontekstowej zadania lub procesu (null lub size == 0).");
			}
		}
		catch(Exception e)
		{
			// tx is still null if the failure came before beginTransaction, for example while
			// reading the maps or opening the session, so rollback happens only for a started,
			// still active transaction.
			if(tx != null && tx.isActive())
				tx.rollback();
			
			// For IfsBookingException the message is the procedure's own error text, so that text
			// reaches the workflow comment unchanged.
			commentText = "Wystąpił błąd podczas księgowania faktury. Komunikat błędu: " + e.getMessage() + ".";
			log.error(e.getMessage(), e);
		}
		finally
		{	
			//Update comments
			if(!StringUtils.isBlank(commentText))
			{
				try {
					// A failure here is only logged, so saving the maps and closing the session
					// still run.
					ClientUtils.addComment(processId, activityId, commentText);
				} catch(Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			
			//Update context map
			if(activityContextMap != null && processContextMap != null)
			{
				log.debug("Ustawianie Action na: " + action);
				// Both maps get the same Action so activity and process stay consistent for the
				// next workflow step.
				activityContextMap.put("Action", action);
				processContextMap.put("Action", action);
				
				log.debug("Zapis mapy kontekstowej zadania i procesu.");
				try {
					// An exception from the activity save skips the process save; either failure
					// is only logged and never rethrown.
					SharkClientFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
					SharkClientFunctions.setProcessContextMap(st, processId, processContextMap);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				if(log.isDebugEnabled()) 
					log.debug("Zapis mapy kontenkstowej powiódł się.");
			}
			
			// Closed last, after the maps are saved, and only if the session was actually opened.
			if(sess != null && sess.isOpen())
				sess.close();
		}
	}
	
	/**
	 * Makes one call where every entry is a header entry (length -1, read with getValue(-1)).
	 * Argument order is positional and must match the procedure signature. OUT entries carry the
	 * response key as their fixed value, e.g. "LOAD_ID" is read back from the response map. A
	 * non-blank ERROR_MESSAGE throws; otherwise it returns LOAD_ID, or null when LOAD_ID is blank.
	 */
	private static String createInvoiceHeadData(Map<String, Object> processContextMap, Session sess) throws Exception
	{
		String loadId = null;
		
		List<ParamToSend> paramsToSend = new ArrayList<ParamToSend>();
		// A null workflowId with a fixed value sends a constant; a non-null workflowId reads that
		// key from contextMap, e.g. "data_pk" typed Date is parsed with ClientUtils.SDF into a
		// java.sql.Date.
		paramsToSend.add(new ParamToSend("symbol_spolki", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "LOAD_ID", -1));
		paramsToSend.add(new ParamToSend("id_dostawcy", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend("nr_wlasny_dokumentu", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend("typ_pk", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend("data_pk", true, "Date", "IN", null, -1));
		paramsToSend.add(new ParamToSend("seria_faktury", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend("seria_faktury", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend("data_wystawienia", true, "Date", "IN", null, -1));
		paramsToSend.add(new ParamToSend("data_wplywu", true, "Date", "IN", null, -1));
		paramsToSend.add(new ParamToSend("termin_platnosci_z_fakt", true, "Date", "IN", null, -1));
		paramsToSend.add(new ParamToSend("planowany_termin_platno", true, "Date", "IN", null, -1));
		paramsToSend.add(new ParamToSend("data_sprzedazy", true, "Date", "IN", null, -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "P30", -1));
		paramsToSend.add(new ParamToSend("waluta", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend("kurs_vat", true, "Double", "IN", null, -1));
		// Fixed constants go through a java.lang cast, so the Integer 1 passes as type Integer and
		// "" or "*" pass as String.
		paramsToSend.add(new ParamToSend(null, true, "Integer", "IN", 1, -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "*", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend("faktura_odniesienia", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend("przedmiot_dostawy", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend("kod_dekretacji_wstepnej", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend("dekretacja_wstepna_mpk", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend("dekretacja_wstepna_kont", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend("dekretacja_wstepna_brwy", true, "String", "IN", null, -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "STATUS", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "ROW_STATE", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "ERROR_MESSAGE", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "PROC_RESULT", -1));
		
		List<Object[]> params = new ArrayList<Object[]>();
		// Each argument becomes a pair {value, direction}, the form that executeIfsProcedure
		// receives.
		for(int j = 0; j < paramsToSend.size(); j++)
			params.add(new Object[]{paramsToSend.get(j).getValue(-1), paramsToSend.get(j).getInOut()});
		
		Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_ext_inv_head_data", params, sess);
		
		String errorMessage = response.get("ERROR_MESSAGE");
		if(!StringUtils.isBlank(errorMessage))
			throw new IfsBookingException(errorMessage);
		
		if(!StringUtils.isBlank(response.get("LOAD_ID")))
			loadId = response.get("LOAD_ID");
		
		return loadId;
	}
	
	/**
	 * The row count comes from typ_dostawy split on ';' with limit -1, so trailing empty fields
	 * count: "A;B;" gives 3 rows. When typ_dostawy is blank, length stays -1, the per-row value
	 * lists come out empty and the loop makes no call.
	 */
	private static void createInvoiceItemData(String loadId, Map<String, Object> processContextMap, Session sess) throws Exception
	{
		String deliveryType = (String)processContextMap.get("typ_dostawy");
		
		int length = -1;
		if(!StringUtils.isBlank(deliveryType))
			length = deliveryType.split(";", -1).length;
		
		List<ParamToSend> paramsToSend = new ArrayList<ParamToSend>();
		paramsToSend.add(new ParamToSend("symbol_spolki", true, "String", "IN", null, length));
		// Header entries send the same value on every row; entries with header false send element
		// i of their list.
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", loadId, length));
		paramsToSend.add(new ParamToSend("id_dostawcy", true, "String", "IN", null, length));
		paramsToSend.add(new ParamToSend("nr_wlasny_dokumentu", true, "String", "IN", null, length));
		
		// AUTO_NUM expands to row numbers 1..length, so with 3 rows the calls send 1, 2 and 3.
		paramsToSend.add(new ParamToSend(null, false, "Integer", "IN", "AUTO_NUM", length));
		// Each per-row context field must hold at least length ';'-separated elements, or building
		// its list throws ArrayIndexOutOfBoundsException.
		paramsToSend.add(new ParamToSend("typ_dostawy", false, "String", "IN", null, length));
		paramsToSend.add(new ParamToSend("kod_podatku_vat", false, "String", "IN", null, length));
		paramsToSend.add(new ParamToSend("kwota_netto_tab_vat", false, "Double", "IN", null, length));
		paramsToSend.add(new ParamToSend("kwota_netto_tab_vat", false, "Double", "IN", null, length));
		paramsToSend.add(new ParamToSend("kwota_vat_tab_vat", false, "Double", "IN", null, length));
		paramsToSend.add(new ParamToSend("kwota_vat_pln_tab_vat", false, "Double", "IN", null, length));
		paramsToSend.add(new ParamToSend(null, false, "String", "IN", "", length));
		paramsToSend.add(new ParamToSend("data_zobowiazania_podat", false, "Date", "IN", null, length));
		
		paramsToSend.add(new ParamToSend("waluta", true, "String", "IN", null, length));
		paramsToSend.add(new ParamToSend("kurs_vat", true, "Double", "IN", null, length));
		paramsToSend.add(new ParamToSend(null, false, "Integer", "IN", 1, length));
		
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "STATUS", length));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "ROW_STATE", length));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "ERROR_MESSAGE", length));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "PROC_RESULT", length));
		
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", "FALSE", length));
		
		// One call per row; the first non-blank ERROR_MESSAGE stops the loop and propagates, so
		// execute rolls back every row.
		for(int i = 0; i < length; i++)
		{
			List<Object[]> params = new ArrayList<Object[]>();
			for(int j = 0; j < paramsToSend.size(); j++)
				params.add(new Object[]{paramsToSend.get(j).getValue(i), paramsToSend.get(j).getInOut()});
			
			Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_ext_inv_item_data", params, sess);
			
			String errorMessage = response.get("ERROR_MESSAGE");
			if(!StringUtils.isBlank(errorMessage))
				throw new IfsBookingException(errorMessage);
		}
	}
	
	/**
	 * Rows are counted from kod_a; unlike the item step, length starts at 0, so a blank kod_a
	 * builds no entries and makes no call.
	 */
	private static void createInvoicePostData(String loadId, Map<String, Object> processContextMap, Session sess) throws Exception
	{
		String codeA = (String)processContextMap.get("kod_a");
		
		int length = 0;
		if(!StringUtils.isBlank(codeA))
			length = codeA.split(";", -1).length;
		
		if(length > 0)
		{
			List<ParamToSend> paramsToSend = new ArrayList<ParamToSend>();
			paramsToSend.add(new ParamToSend("symbol_spolki", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", loadId, length));
			paramsToSend.add(new ParamToSend("id_dostawcy", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("nr_wlasny_dokumentu", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, false, "Integer", "IN", "AUTO_NUM", length));
			
			paramsToSend.add(new ParamToSend("kod_a", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_b", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_c", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_d", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_e", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_f", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_g", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_h", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_i", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_j", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("id_dzialania", false, "Double", "IN", null, length));
			paramsToSend.add(new ParamToSend("ilosc", false, "Double", "IN", null, length));
			paramsToSend.add(new ParamToSend("wartosc_netto_dekret", false, "Double", "IN", null, length));
			// NullObject sends an explicit null; a plain null fixed value would instead make
			// ParamToSend look the value up in contextMap.
			paramsToSend.add(new ParamToSend(null, false, "String", "IN", new NullObject(), length));
			paramsToSend.add(new ParamToSend("kod_podatku_vat", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kod_przetwarzania", false, "String", "IN", null, length));
			// opis is a header entry, so the same text goes on every posting row.
			paramsToSend.add(new ParamToSend("opis", true, "String", "IN", null, length));
			
			paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "STATUS", length));
			paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "ROW_STATE", length));
			paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "ERROR_MESSAGE", length));
			paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "PROC_RESULT", length));
			
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", "FALSE", length));
			
			for(int i = 0; i < length; i++)
			{
				List<Object[]> params = new ArrayList<Object[]>();
				for(int j = 0; j < paramsToSend.size(); j++)
					params.add(new Object[]{paramsToSend.get(j).getValue(i), paramsToSend.get(j).getInOut()});
				
				Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_ext_inv_post_data", params, sess);
				
				String errorMessage = response.get("ERROR_MESSAGE");
				if(!StringUtils.isBlank(errorMessage))
					throw new IfsBookingException(errorMessage);
			}
		}
	}
	
	/**
	 * Rows are counted from termin_platnosci_z_fakt; a blank value means no entries are built and
	 * no call is made.
	 */
	private static void createInvoicePayPlanData(String loadId, Map<String, Object> processContextMap, Session sess) throws Exception
	{
		String invoicePaymentDate = (String)processContextMap.get("termin_platnosci_z_fakt");
		
		int length = 0;
		if(!StringUtils.isBlank(invoicePaymentDate))
			length = invoicePaymentDate.split(";", -1).length;
		
		if(length > 0)
		{
			List<ParamToSend> paramsToSend = new ArrayList<ParamToSend>();
			paramsToSend.add(new ParamToSend("symbol_spolki", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", loadId, length));
			paramsToSend.add(new ParamToSend("id_dostawcy", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("nr_wlasny_dokumentu", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, false, "Integer", "IN", "AUTO_NUM", length));
			
			// Typed String here, so each date element is sent as unparsed text, whereas the header
			// call parses the same key into a Date.
			paramsToSend.add(new ParamToSend("termin_platnosci_z_fakt", false, "String", "IN", null, length));
			
			paramsToSend.add(new ParamToSend("waluta", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kurs_cit", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, true, "Integer", "IN", 1, length));
			
			paramsToSend.add(new ParamToSend("kwota_platnosci", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("kwota_platnosci", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", length));
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", "FALSE", length));
			
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", "TRUE", length));
			
			paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "STATUS", length));
			paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "ROW_STATE", length));
			paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "ERROR_MESSAGE", length));
			paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "PROC_RESULT", length));
			
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", "FALSE", length));
			
			for(int i = 0; i < length; i++)
			{
				List<Object[]> params = new ArrayList<Object[]>();
				for(int j = 0; j < paramsToSend.size(); j++)
					params.add(new Object[]{paramsToSend.get(j).getValue(i), paramsToSend.get(j).getInOut()});
				
				Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_ext_inv_pay_plan_data", params, sess);
				
				String errorMessage = response.get("ERROR_MESSAGE");
				if(!StringUtils.isBlank(errorMessage))
					throw new IfsBookingException(errorMessage);
			}
		}
	}
	
	/**
	 * Follows the same per-row pattern as the other insert steps, counting rows from
	 * termin_platnosci_z_faktury and calling insert_pur_receipt_data once per row.
	 */
	private static void createPurReceiptData(String loadId, Map<String, Object> processContextMap, Session sess) throws Exception
	{
		String invoicePaymentDate = (String)processContextMap.get("termin_platnosci_z_faktury");
		
		int length = 0;
		if(!StringUtils.isBlank(invoicePaymentDate))
			length = invoicePaymentDate.split(";", -1).length;
		
		if(length > 0)
		{
			List<ParamToSend> paramsToSend = new ArrayList<ParamToSend>();
			paramsToSend.add(new ParamToSend("symbol_spolki", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", loadId, length));
			paramsToSend.add(new ParamToSend("id_dostawcy", true, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("nr_wlasny_dokumentu", true, "String", "IN", null, length));
			
			paramsToSend.add(new ParamToSend("nr_zamowienia", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, false, "String", "IN", "", length));
			paramsToSend.add(new ParamToSend("nr_aktywacji", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("numer_przyjecia", false, "Double", "IN", null, length));
			paramsToSend.add(new ParamToSend("pozycja_zamowienia", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend("odniesienie", false, "String", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, false, "String", "IN", "", length));
			paramsToSend.add(new ParamToSend("parowana_kwota", false, "Double", "IN", null, length));
			paramsToSend.add(new ParamToSend("ilosc", false, "String", "Double", null, length));
			paramsToSend.add(new ParamToSend("parowana_cena", true, "Double", "IN", null, length));
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", "", length));
			
			paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "PROC_RESULT", length));
			
			paramsToSend.add(new ParamToSend(null, true, "String", "IN", "FALSE", length));
			
			for(int i = 0; i < length; i++)
			{
				List<Object[]> params = new ArrayList<Object[]>();
				for(int j = 0; j < paramsToSend.size(); j++)
					params.add(new Object[]{paramsToSend.get(j).getValue(i), paramsToSend.get(j).getInOut()});
				
				Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "insert_pur_receipt_data", params, sess);
				
				String errorMessage = response.get("ERROR_MESSAGE");
				if(!StringUtils.isBlank(errorMessage))
					throw new IfsBookingException(errorMessage);
			}
		}
	}
	
	/**
	 * Makes a single call with loadId and the OUT slots. LOAD_ERR_MSG is checked before
	 * LOAD_ORA_MSG_INFO, so when both are set the first one's text is what gets thrown. Returns
	 * VOUCHER_INFO, or null when it is blank.
	 */
	private static String commitInIfs(String loadId, Map<String, Object> processContextMap, Session sess) throws Exception
	{
		String voucherInfo = null;
		
		List<ParamToSend> paramsToSend = new ArrayList<ParamToSend>();
		paramsToSend.add(new ParamToSend(null, true, "String", "IN", loadId, -1));
		
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "PROC_RESULT", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "LOAD_LEVEL_INFO", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "LOAD_PHASE_INFO", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "LOAD_KEY_INFO", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "LOAD_STATUS_INFO", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "LOAD_ERR_MSG", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "LOAD_ORA_MSG_INFO", -1));
		paramsToSend.add(new ParamToSend(null, true, "String", "OUT", "VOUCHER_INFO", -1));
		
		List<Object[]> params = new ArrayList<Object[]>();
		for(int j = 0; j < paramsToSend.size(); j++)
			params.add(new Object[]{paramsToSend.get(j).getValue(-1), paramsToSend.get(j).getInOut()});
		
		Map<String, String> response = ClientUtils.executeIfsProcedure("ifsapp.c_valdador_util_api", "create_purchase_invoice", params, sess);
		
		String loadErrMsg = response.get("LOAD_ERR_MSG");
		if(!StringUtils.isBlank(loadErrMsg))
			throw new IfsBookingException(loadErrMsg);
		
		String loadOraMsgInfo = response.get("LOAD_ORA_MSG_INFO");
		if(!StringUtils.isBlank(loadOraMsgInfo))
			throw new IfsBookingException(loadOraMsgInfo);
		
		if(!StringUtils.isBlank(response.get("VOUCHER_INFO")))
			voucherInfo = response.get("VOUCHER_INFO");
		
		return voucherInfo;
	}
	
	/**
	 * Carries a procedure's error text as its message; execute catches it through its generic
	 * Exception handler.
	 */
	private static class IfsBookingException extends Exception
	{
		private static final long serialVersionUID = 1L;
		IfsBookingException(String message)
		{
			super(message);
		}
	}

	// Marker for a fixed parameter value that is sent as null
	private static class NullObject
	{
		
	}
	
	/**
	 * One positional procedure argument. Its value is resolved eagerly in the constructor, either
	 * from the fixed value or from the static contextMap. A header entry holds a single value; any
	 * other entry holds a List indexed by row.
	 */
	private static class ParamToSend
	{
		/**
		 * Static and shared by every booking; it must be assigned before any instance is built,
		 * since setValue reads it whenever fixedValue is null.
		 */
		static Map<String, Object> contextMap;
		private String workflowId;
		private boolean header;
		private String type;
		/**
		 * "IN" or "OUT", passed unchanged to executeIfsProcedure.
		 */
		private String inOut;
		private Object value;
		
		ParamToSend(String workflowId, boolean header, String type, String inOut, Object fixedValue, int length) throws Exception
		{
			this.workflowId = workflowId;
			this.header = header;
			this.type = type;
			this.inOut = inOut;
			
			setValue(fixedValue, length);
		}
		
		public String getInOut() {
			return inOut;
		}
		
		/**
		 * Header entries ignore index. Other entries need 0 <= index < length, and when their
		 * context key was absent the list was never built, so this throws NullPointerException.
		 */
		public Object getValue(int index)
		{
			if(header)
				return value;
			else
				return ((List<?>)value).get(index);
		}
		
		/**
		 * Four cases, chosen by header and by whether fixedValue is null: a single constant, a
		 * single context value, a list of constants or AUTO_NUM numbers, or a list split from a
		 * context string.
		 */
		public void setValue(Object fixedValue, int length) throws Exception
		{
			if(header)
			{
				if(fixedValue != null)
				{
					Object fixedValueToSet = fixedValue;
					if(fixedValueToSet instanceof NullObject)
						fixedValueToSet = null;
					
					// The cast checks the constant's runtime type: a mismatch throws
					// ClassCastException, a type outside java.lang throws ClassNotFoundException,
					// and null passes unchanged.
					this.value = Class.forName("java.lang." + type).cast(fixedValueToSet);
				}
				else
				{
					Object value = contextMap.get(workflowId);
					if(type.equalsIgnoreCase("Double"))
					{
						// A missing header Double becomes 0.0. The stored value must be a Double
						// object, not text, because it is cast directly. ClientUtils.round yields
						// a BigDecimal, as the per-row list type below shows.
						if(value == null)
							value = 0.0;
						value = ClientUtils.round((Double)value, 2);
					}
					else if(type.equalsIgnoreCase("Date"))
					{
						// Blank or missing dates are kept as they are stored, null or blank text,
						// rather than parsed.
						if(!StringUtils.isBlank((String)value))
							value = new Date(ClientUtils.SDF.parse((String)value).getTime());
					}
					else
					{
						// Replaces every "KZZ" in the series with "FZ", e.g. "KZZ" becomes "FZ"; a
						// null series throws NullPointerException here.
						if(workflowId.equalsIgnoreCase("seria_faktury"))
							value = ((String)value).replace("KZZ", "FZ");
						// The reference invoice is sent empty when the stored series, read before
						// any replacement, equals KZZ in any letter case.
						if(workflowId.equalsIgnoreCase("faktura_odniesienia"))
						{
							String invoiceSeries = (String)contextMap.get("seria_faktury");
							if(invoiceSeries != null && invoiceSeries.equalsIgnoreCase("KZZ"))
								value = "";
						}
						// A non-String context value throws ClassCastException at this cast.
						value = (String)value;
					}
					
					this.value = value;
				}
			}
			else
			{
				if(fixedValue != null)
				{
					List<Object> values = new ArrayList<Object>();
					// AUTO_NUM gives Integers 1..length whatever type says; any other constant is
					// cast and repeated length times.
					if(fixedValue.equals("AUTO_NUM"))
					{
						for(int i = 1; i <= length; i++)
							values.add(i);
					}
					else
					{
						Object fixedValueToSet = fixedValue;
						if(fixedValueToSet instanceof NullObject)
							fixedValueToSet = null;
						
						for(int i = 0; i < length; i++)
							values.add(Class.forName("java.lang." + type).cast(fixedValueToSet));
					}
					this.value = values;
				}
				else
				{
					// Per-row context values must be Strings of ';'-separated elements; a missing
					// key leaves value null.
					String processValue = (String)contextMap.get(workflowId);
					
					if(processValue != null)
					{
						// Limit -1 keeps trailing empty elements, so "1;2;" yields 3 elements,
						// matching how the callers count rows.
						String[] processValueArr = processValue.split(";", -1);
						// Types other than String, Date and Double leave value null in this
						// branch.
						if(type.equalsIgnoreCase("String"))
						{
							List<String> values = new ArrayList<String>();
							for(int i = 0; i < length; i++)
							{
								values.add(processValueArr[i]);
							}
							this.value = values;
						}
						else if(type.equalsIgnoreCase("Date"))
						{
							List<Date> values = new ArrayList<Date>();
							for(int i = 0; i < length; i++)
							{
								// Each element is parsed with ClientUtils.SDF, so an empty element
								// throws ParseException.
								values.add(new Date(ClientUtils.SDF.parse(processValueArr[i]).getTime()));
							}
							this.value = values;
						}
						else if(type.equalsIgnoreCase("Double"))
						{
							List<BigDecimal> values = new ArrayList<BigDecimal>();
							for(int i = 0; i < length; i++)
							{
								String tmp = processValueArr[i];
								if(StringUtils.isBlank(tmp))
									tmp = "0";
								
								// A comma decimal separator is turned into a dot and the result
								// rounded to two places, e.g. "12,5" becomes 12.5 and then 12.50;
								// a blank element counts as 0.
								values.add(ClientUtils.round(Double.valueOf(tmp.replace(",", ".")), 2));
							}
							this.value = values;
						}
					}
				}
			}
		}
	}
}
