/*
 * Builds a purchase order from the purchase-requisition process context, sends it to SAP through
 * RfcBapiManager.createPOinSAP, and writes the outcome back into the context. The static execute
 * method reads the context and fills a header map and a header-text map. It then builds item,
 * schedule and account lists from semicolon-separated context fields, plus a parallel "X" flag
 * structure for each. The reply text decides between success, where the PO number is stored and
 * Action becomes Done, and failure, where Action is sent back to the step named by the incoming
 * Action and an admin comment is added. The finally block always writes status and saves the same
 * map as both the process and the activity context.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.RfcBapiManager;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class SendToSAP {
	public static Logger log = Logger.getLogger(SendToSAP.class);
	
	/**
	 * The_value of each parameter is turned into a string id and used for every context read and
	 * write. Exceptions inside the try are caught and reported, so only a failure before it, while
	 * fetching services or the context, reaches the caller.
	 */
	public static void execute(AppParameter processid, AppParameter activityid) throws Exception 	{
		SendToSAP.log.trace("*** SendToSAP application ***");
		String sProcessId = processid.the_value.toString();
		String sActivityid = activityid.the_value.toString();
		ProcessService ps = ServiceFactory.getProcessService();
		ActivityService as = ServiceFactory.getActivityService();
		Map<String,Object> ctx = ps.getProcessContext(sProcessId);
		UserService us = ServiceFactory.getUserService();
	
		// Collects a text dump of every map sent. It is stored in data_to_sap only when
		// createPOinSAP returns normally.
		String msgToSap = ""; // wiadomosc wysylana do SAPa
		String status = "";	
		// Starts empty so the catch block can test it even when the failure comes before Action is
		// read; in that case Action is left unchanged.
		String action = "";
		
		try {
			Properties connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();
			action = ctx.get("Action").toString();

			Map<String,Object> orderHeaderMap = new HashMap<>();
			
			orderHeaderMap.put("COMP_CODE", ctx.get("company_code"));
			
			orderHeaderMap.put("DOC_TYPE", "ZWF");
			
			// -------------- pobranie uzytkownika procurementa ---------------------
            User procurementLogin = us.getUser(ctx.get("local_procurement").toString(), new String[] { });
            String procurementNr = procurementLogin.getNumber();

			// CREATED_BY is the procurement user's number, or the literal "myflow" when that
			// number is null or empty.
			if (procurementNr == null || procurementNr.equals("")) {
				log.debug("Brak nr przypisanego do Procurementa. CREATED_BY = myflow");
				orderHeaderMap.put("CREATED_BY", "myflow");
			}else {
				log.debug("Pobrano nr przypisany do Procurementa. CREATED_BY = " + procurementLogin.getNumber());
				orderHeaderMap.put("CREATED_BY", procurementLogin.getNumber());			
			}
			// --------------- pobranie PUR_GROUP -----------------
			log.debug("Pobranie NR pracownika PROCUREMENT (jest to logina SAPa)");
			String purGroup = "";
			String countrySymbol = (String) ctx.get("country_symbol");
			
			// The PUR_GROUP lookup needs the user's number. Without it purGroup stays an empty
			// string, and that empty value is still sent in the header.
			if (procurementNr != null && !procurementNr.equals("")) {
				log.debug("Pobranie PUR_GROUP na podstawie loginu SAP: " + procurementNr);
				SQLFinder finder1 = FinderFactory.getSQLFinder();
				SQLBuilder builder1 = new SQLBuilder();
				
				// The SQL text is a stored query named "Pur Group". Its [country_symbol]
				// placeholder is replaced by the lower-cased country symbol, so "PL" becomes "pl",
				// and sap_login is then bound as a parameter. Only the first result row is used.
				builder1.setQuery(Tools.getQueryFromDB("Pur Group").replace("[country_symbol]",countrySymbol.toLowerCase()));
				builder1.addScalar("pur_group", StandardBasicTypes.STRING);
				builder1.setParameter("sap_login", procurementNr);
				
				List<Map<String,Object>> results1 = finder1.find(builder1);

				if (results1.size() == 0) {
					log.debug("Brak wynikow dla kodu loginu= " + procurementLogin);
				}else {
					purGroup = (String) results1.get(0).get("pur_group");
					log.debug("Pobrany pur_group: " + purGroup);
				}
			}else {
				log.warn("NIE PRZYPISANO NR PRACOWNIKOWI: " + procurementLogin);
			}

			orderHeaderMap.put("CREAT_DATE", new Date());
			
			orderHeaderMap.put("VENDOR", ctx.get("supplier_no"));
			
			orderHeaderMap.put("PURCH_ORG", ctx.get("company_code"));
			
			orderHeaderMap.put("PUR_GROUP", purGroup);
			
			orderHeaderMap.put("CURRENCY", ctx.get("currency_tab"));
			
			orderHeaderMap.put("OUR_REF", ctx.get("purchase_requsition_no"));

			log.debug("1. [OrderHeaderMap]");
			log.debug(orderHeaderMap);
			msgToSap = "[OrderHeaderMap]: " + orderHeaderMap.toString() +"\n";
			
			Map<String,Object> orderHeaderXMap = new HashMap<>();
			
			// Each key already in orderHeaderMap is flagged "X", so this map must be built after
			// the last header field is put. A header field added later would go unflagged.
			for (Map.Entry<String, Object> entry:orderHeaderMap.entrySet()) 
				orderHeaderXMap.put(entry.getKey(), "X");

			Map<String,Object> orderTextHeaderMap = new HashMap<>();
			
			orderTextHeaderMap.put("TEXT_ID", "F01");
			
			orderTextHeaderMap.put("TEXT_FORM", "*");
			
			orderTextHeaderMap.put("TEXT_LINE", ctx.get("po_header_text").toString());

			Map<String,Object> orderTextHeaderXMap = new HashMap<>();
			
			for (Map.Entry<String, Object> entry:orderTextHeaderMap.entrySet()) 
				orderTextHeaderXMap.put(entry.getKey(), "X");

			msgToSap += "[OrderTextHeaderMap]: " + orderTextHeaderMap.toString() +"\n";
			log.debug("[Items]");
			msgToSap += "[Items]\n";			
			List<Map<String,Object>> poItemListMap = new ArrayList<>();
			List<Map<String,Object>> poScheduleListMap = new ArrayList<>();
			List<Map<String,Object>> poAccountListMap = new ArrayList<>();
			List<Map<String,Object>> poTextListMap = new ArrayList<>();

			// A split limit of -1 keeps trailing empty entries, so "a;;" gives three entries and
			// empty columns stay aligned by index. Each array must have at least as many entries
			// as materialIndex, which drives the loop.
			String[] detailedDescription = ctx.get("detailed_description").toString().split(";",-1);
			String[] materialIndex = ctx.get("material_index").toString().split(";",-1);
			String[] plant = ctx.get("plant").toString().split(";",-1);
			String[] quantity = ctx.get("quantity").toString().split(";",-1);
			String[] total = ctx.get("total").toString().split(";",-1);
			String[] deliveryDate = ctx.get("delivery_date").toString().split(";",-1);
			String[] materialGroup = ctx.get("material_group").toString().split(";",-1);
			String[] unitOfMeasurement = ctx.get("unit_of_measurement_sym").toString().split(";",-1);
			String[] costCentreCC = ctx.get("cost_centre_cc").toString().split(";",-1);
			String[] assets = ctx.get("assets").toString().split(";",-1);
			String[] internalOrder = ctx.get("internal_order").toString().split(";",-1);
			String[] unitPrice = ctx.get("unit_price").toString().split(";",-1);
			String[] glAccount = ctx.get("gl_account").toString().split(";",-1);
			String[] storageLocation = ctx.get("storage_location").toString().split(";",-1);

			// Each index is one line. PO_ITEM is 10+i*10, giving 10, 20, 30 for i = 0, 1, 2, and
			// the same number is shared by the item, account and schedule rows of that line.
			for (int i=0;i<materialIndex.length;i++) {
				Map<String,Object> poItem = new HashMap<>();
				Map<String,Object> poAccount = new HashMap<>();

				// An empty material index makes a free-text line that carries an account
				// assignment. Otherwise it is a material line with MATERIAL and STGE_LOC and no
				// account row.
				if (materialIndex[i].equals("")) {
					poItem.put("PO_ITEM", String.valueOf(10+i*10));
					
					poItem.put("SHORT_TEXT", detailedDescription[i]);
					
					poItem.put("PLANT", plant[i]);
					
					poItem.put("QUANTITY", quantity[i]);
					
					poItem.put("NET_PRICE", unitPrice[i]);
					
					// The first non-empty column wins: cost centre gives K, asset gives A,
					// internal order gives F. If all three are empty, no ACCTASSCAT key is put.
					if (!costCentreCC[i].equals(""))
						poItem.put("ACCTASSCAT", "K");
					else if (!assets[i].equals(""))
						poItem.put("ACCTASSCAT", "A");
					else if(!internalOrder[i].equals(""))
						poItem.put("ACCTASSCAT", "F");
					
					poItem.put("MATL_GROUP", materialGroup[i]);
					
					poItem.put("PO_UNIT", unitOfMeasurement[i]);
					
					poItem.put("PRICE_UNIT", "1");

					poItemListMap.add(poItem);
					
					poAccount.put("PO_ITEM", String.valueOf(10+i*10));
					
					poAccount.put("QUANTITY", quantity[i]);
					
					poAccount.put("COSTCENTER", costCentreCC[i]);
					
					poAccount.put("ASSET_NO", assets[i]);
					
					poAccount.put("SUB_NUMBER", "0000");
					
					poAccount.put("ORDERID", internalOrder[i]);
					
					// GL_ACCOUNT is set only when some assignment is present. An empty GL account
					// then falls back to the fixed value.
					if (!costCentreCC[i].equals("") || !assets[i].equals("") || !internalOrder[i].equals(""))
						if (glAccount[i].equals(""))
							poAccount.put("GL_ACCOUNT", "0069999999");
						else
							poAccount.put("GL_ACCOUNT", glAccount[i]);
					
					// Account rows are added only for free-text lines, so poAccountListMap can be
					// shorter than poItemListMap.
					poAccountListMap.add(poAccount);
				}else {
					poItem.put("PO_ITEM", String.valueOf(10+i*10));
					
					poItem.put("SHORT_TEXT", detailedDescription[i]);
					
					poItem.put("MATERIAL", materialIndex[i]);
					
					poItem.put("PLANT", plant[i]);
					
					poItem.put("QUANTITY", quantity[i]);
					
					poItem.put("NET_PRICE", unitPrice[i]);
					
					poItem.put("ITEM_CAT", "");
					
					poItem.put("STGE_LOC", storageLocation[i]);
					
					poItemListMap.add(poItem);
				}

				Map<String,Object> poSchedule = new HashMap<>();

				poSchedule.put("PO_ITEM", String.valueOf(10+i*10));
				
				// Separators are stripped, so a date written as YYYY-MM-DD or YYYY/MM/DD becomes
				// YYYYMMDD.
				poSchedule.put("DELIVERY_DATE", deliveryDate[i].replace("-", "").replace("/", ""));
				
				poSchedule.put("QUANTITY", quantity[i]);

				poScheduleListMap.add(poSchedule);

				log.debug("[PoItem]");
				log.debug(poItem);
				msgToSap += poItem + "\n";

				log.debug("[PoAccount]");
				log.debug(poAccount);
				// For material lines poAccount stays empty, but it is still appended to msgToSap
				// as "{}".
				msgToSap += poAccount + "\n";		

				log.debug("[PoSchedule]");
				log.debug(poSchedule);
				msgToSap += poSchedule + "\n";		
			}

			// In each flag row PO_ITEM keeps its real value, which ties the row to its data row,
			// while every other field becomes "X". The schedule and account flag lists below use
			// the same pattern.
			List<Map<String,Object>> poItemListXMap = new ArrayList<>();
			for (Map<String, Object> map : poItemListMap) {
				Map<String,Object> oneRow = new HashMap<String,Object>();
				for (Map.Entry<String, Object> entry:map.entrySet()) {
					if (entry.getKey().equals("PO_ITEM")) {
						oneRow.put(entry.getKey(), entry.getValue());
					}else {
						oneRow.put(entry.getKey(), "X");
					}
				}
				poItemListXMap.add(oneRow);
			}

			List<Map<String,Object>> poScheduleListXMap = new ArrayList<>();
			for (Map<String, Object> map : poScheduleListMap) {
				Map<String,Object> oneRow = new HashMap<String,Object>();
				for (Map.Entry<String, Object> entry:map.entrySet()) {
					if (entry.getKey().equals("PO_ITEM")) {
						oneRow.put(entry.getKey(), entry.getValue());
					}else {
						oneRow.put(entry.getKey(), "X");
					}
				}
				poScheduleListXMap.add(oneRow);
			}

			List<Map<String,Object>> poAccountListXMap = new ArrayList<>();
			for (Map<String, Object> map : poAccountListMap) {
				Map<String,Object> oneRow = new HashMap<String,Object>();
				for (Map.Entry<String, Object> entry:map.entrySet()) {
					if (entry.getKey().equals("PO_ITEM")) {
						oneRow.put(entry.getKey(), entry.getValue());
					}else {
						oneRow.put(entry.getKey(), "X");
					}
				}
				poAccountListXMap.add(oneRow);
			}
			
			String response = RfcBapiManager.createPOinSAP(connectProperties, orderHeaderMap, orderHeaderXMap, 
					orderTextHeaderMap, orderTextHeaderXMap, poItemListMap, poItemListXMap, poScheduleListMap, 
					poScheduleListXMap, poAccountListMap, poAccountListXMap, poTextListMap);
		
			ctx.put("data_to_sap",msgToSap);
			// A reply containing "SAP MESSAGE:" is treated as error text and posted as the
			// comment. Any other reply is taken to be the new PO number.
			if (response.contains("SAP MESSAGE:")) {
				log.debug("Blad podczas przesylania do SAP");
				// Only these two actions are redirected. Any other Action value is left as is,
				// while status still becomes ERROR.
				if (action.equals("create_po_from_pp")) {
					ctx.put("Action", "back_to_pp");
					log.debug("back_to_pp");
				}
				if (action.equals("create_po_from_dp")) {
					ctx.put("Action", "back_to_dp");
					log.debug("back_to_dp");
				}
				status = "ERROR";
				
				Tools.addCommentAsAdmin(response,sActivityid,sProcessId);
			}else {
				ctx.put("po_number",response);
				ctx.put("Action", "Done");
				status = "Ordered";

				Tools.addCommentAsAdmin("PO NUMBER: " + response, sActivityid, sProcessId);
			}
		}catch(Exception e) {
			// An exception gives the same redirect as an SAP error reply, but data_to_sap is not
			// written and the comment carries the exception message.
			status = "ERROR";
			log.error(e.getMessage(), e);
			Tools.addCommentAsAdmin("Send data to SAP ERROR. MSG FROM SAP: " + e.getMessage(),sActivityid,sProcessId);
			if (action.equals("create_po_from_pp")) {
				ctx.put("Action", "back_to_pp");
			}
			if (action.equals("create_po_from_dp")) {
				ctx.put("Action", "back_to_dp");
			}
		}finally {
			log.debug("Ustawienie ProcessContextu");
			// This runs on both success and failure, so status (Ordered or ERROR) and any Action
			// change are always saved to both contexts.
			ctx.put("status", status);
			ps.setProcessContext(sProcessId,ctx);
			as.setActivityContext(sProcessId, sActivityid, ctx);
		}
	}
}
