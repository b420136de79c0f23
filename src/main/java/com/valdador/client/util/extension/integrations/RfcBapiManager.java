package com.valdador.client.util.extension.integrations;

import com.talrarex.util.MathFunctions;
import com.talrarex.util.Tools;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/** 
 * Klasa integruj¹ca PLUSM z SAP (za pomoc¹ FMu RFC 'Z_PWF_CRT_INVCE_MM' budowanego w systemie SAP)
 * Umo¿liwia wyslanie danych opisuj¹cych fakturê do systemu SAP, zinicjowanie jej predkontacji, pobranie danych potrzebnych
 * do wyboru osoby do zatwierdzenia faktury oraz do zaksiêgowanie faktury. 
 * 
 */
public class RfcBapiManager {

	public static Logger log = Logger.getLogger(RfcBapiManager.class);
	
	/**
	 * Rows of the RETURN table from the latest useBAPIWithDestinationDataProvider call. That
	 * method replaces the list at its start, and setReturnTable appends to it. Only setReturnTable
	 * writes into it, so it must be non-null before that method runs.
	 */
	public static List<HashMap<String, Object>> RETURNTABLE;

	/**
	 * One provider instance is shared by every method of this class. JCo accepts only one
	 * registered DestinationDataProvider per JVM, so it is created lazily and registered once.
	 */
	private static MyDestinationDataProvider destinationDataProvider;

	/**
	 * Tworzy i rejestruje obiekt dostawcy parametrów po³¹czenia z systemem
	 * zdalnym.
	 */
	private static void registrDestinationDataProvider() {
		// Environment.registerDestinationDataProvider throws IllegalStateException when a provider
		// is already registered. That exception is replaced here by one with a fixed message, and
		// the original is not kept.
		try {
			// stworzenie instancji implementuj¹cej wzorzec dostawcy
			// parametrów po³¹czenia z systemem zdalnym oraz...
			destinationDataProvider = new MyDestinationDataProvider();
			// ...zarejestrowanie tej instancji u dostawcy 'providera'
			// implementacji RFC
			Environment.registerDestinationDataProvider(destinationDataProvider);

			log.info("Zarejestrowano DestinationDataProvider");
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			throw new IllegalStateException("DestinationDataProvider nie zostal wyrejestrowany");
		}
	}

	private static String DEST_NAME;
	private static String HOST_NAME;
	private static String SYS_NR;
	private static String CLIENT;
	private static String USER;
	private static String PASSWORD;
	private static String LANGUAGE;

	public static String getDestName() {
		if (DEST_NAME == null) {
			// The name is read once and cached. Only the no-argument
			// getDestinationPropertiesFromUI() reads it again from the engine properties.
			DEST_NAME = Shark.getInstance().getProperties().getProperty("DEST_NAME");
		}
		return DEST_NAME;
	}

	/**
	 * Klasa sprowadza faktur¹ do systemu SAP oraz iniciuje jej predkontacjê
	 * 
	 * @param connectProperties
	 *            - propercisy po³¹czenia do SAP (min. host, sys nr, klient,
	 *            user, hase³ko, jêzyk)
	 * @param orderHeaderMap
	 *            - nag³ówek faktury
	 * @param poItemListMap
	 *            - dane pozycji faktury
	 * @return Zwraca nr faktury w SAP, lub komunikat o bledzie
	 * @throws Exception
	 */
	public static String initInvoiceDataInSap(Properties connectProperties, Map<String, Object> orderHeaderMap,
			List<Map<String, Object>> poItemListMap) throws Exception {
		log.info("************ initInvoiceDataInSap ************");
		String response = "";
		try {
				
			MyDestinationDataProvider myProvider = null;
			// This pattern repeats in every entry point. The provider is registered on first use,
			// then the caller's connection properties are stored under the destination name before
			// JCoDestinationManager looks the destination up.
			if (destinationDataProvider == null) {
				registrDestinationDataProvider();
			}
			myProvider = destinationDataProvider;
			// changeProperties stores the properties and notifies JCo through the event listener,
			// so a later getDestination uses these properties rather than a cached configuration.
			myProvider.changeProperties(getDestName(), connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			JCoDestination destination = executeCalls(getDestName());

			// pobranie funkcji rfc o zadanej nazwie
			JCoFunction createInvoiceFunction = destination.getRepository().getFunction("Z_PWF_CRT_INVCE_MM");

			// ustawienie comitowania transakcji
			createInvoiceFunction.getImportParameterList().setValue("IV_COMMIT", "X");

			// wbicie do headera faktury danych z mapy danych
			JCoStructure poOrderHeader = createInvoiceFunction.getImportParameterList().getStructure("HEADERDATA");
			log.debug("HEADERDATA Structure" + poOrderHeader);
			// Every key must be a field name of HEADERDATA. Values are passed as given and JCo
			// converts them to the field type.
			for (Map.Entry<String, Object> entry : orderHeaderMap.entrySet()) {
				poOrderHeader.setValue(entry.getKey(), entry.getValue());
			}

			// wbicie do pozycji faktury danych z listy map danych
			JCoTable poItems = createInvoiceFunction.getTableParameterList().getTable("ITEMDATA");
			log.debug("ITEMDATA Table" + poItems);
			// An empty list sends an empty ITEMDATA table.
			for (int i = 0; i < poItemListMap.size(); i++) {
				// appendRow moves the table cursor to the new row, so the following setValue calls
				// fill that row.
				poItems.appendRow();
				for (Map.Entry<String, Object> entry : poItemListMap.get(i).entrySet()) {
					poItems.setValue(entry.getKey(), entry.getValue());
				}
			}

			// komitowanie danych
			JCoContext.begin(destination);
			createInvoiceFunction.execute(destination);

			// pobierz zawartoœæ tabeli parametrów 'RETURN'
			log.debug("Pobranie tablicy bledow- weryfikacja czy Inicjacja faktury sie uda\u0142a");
			JCoParameterList tableParameterList = createInvoiceFunction.getTableParameterList();
			JCoTable exportTable = tableParameterList.getTable("RETURN");
			log.debug("RETURN JCoTable" + exportTable);

			// Pobierz informacje czy zawartosc pola return posiada bledy czy
			// warningi
			String errorMsg = "";
			String errorCode = "";
			boolean addMsgToComment = false;

			// Iteracja po wierszach i odczytaæ komunikat
			for (int i = 0; i < exportTable.getNumRows(); i++) {
				exportTable.setRow(i);
				JCoRecordFieldIterator recordIterator = exportTable.getRecordFieldIterator();
				// The three values are reset per row, so a TYPE from one row never pairs with a
				// MESSAGE from another row.
				errorMsg = "";
				errorCode = "";
				addMsgToComment = false;
				while (recordIterator.hasNextField()) {
					JCoField field = recordIterator.nextField();

					if (field.getName().equals("TYPE") && (field.getValue().equals("A") || field.getValue().equals("X") || field.getValue().equals("E"))) {
						addMsgToComment = true;
					}

					if (field.getName().equals("MESSAGE")) {
						errorMsg = (String) field.getValue();
					}

					if (field.getName().equals("NUMBER")) {
						errorCode = (String) field.getValue();
					}

					// The check runs after every field, so field order inside the row does not
					// matter. The break stops reading the rest of the row once the message is
					// built. For example, TYPE=E, NUMBER=123, MESSAGE=x gives "SAP MESSAGE [CODE:
					// 123]: x;  ".
					if (addMsgToComment && !errorMsg.equals("") && !errorCode.equals("")) {
						response += "SAP MESSAGE [CODE: " + errorCode + "]" + ": " + errorMsg + ";  ";
						break;
					}
				}
			}
			// An empty response means no error rows were found. Only then is the invoice number
			// returned. Callers can tell success from failure only by the content of the returned
			// string.
			if (response.equals("")) {
				response = createInvoiceFunction.getExportParameterList().getString("INVOICEDOCNUMBER");
				log.debug("INVOICEDOC: " + response);
			}
			// Koniec operacji komitowania
			JCoContext.end(destination);

			return response;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Klasa Pobiera dane z systemu SAP niezbêdne do zainicjowania procesu
	 * akceptacji faktury
	 * 
	 * @param connectProperties
	 *            - propercisy po³¹czenia do SAP (min. host, sys nr, klient,
	 *            user, hase³ko, jêzyk)
	 * @param invoiceDocNr
	 *            - nr faktury w systemie SAP
	 * @param invoiceYear
	 *            - rok w którym zosta³a sprowadzona faktura
	 * @return zwraca ca³¹ ctx z danymi do wybrania akceptanta/weryfikatora i
	 *         pobrania wartoœci pól procesu sprawlonych z SAP
	 * @throws Exception
	 */

	public static Map<String, Object> getDataFromSap(Properties connectProperties, String invoiceDocNr,
			String invoiceYear) throws Exception {
		// Builds a context map for the process from one invoice. Any exception is logged and null
		// is returned instead of being thrown, so callers must check for null.
		log.info("************ getDataFromSap ************");
		Map<String, Object> ctx = new HashMap<String, Object>();
		String bName = "", approverFromHead = "";

		try {
			MyDestinationDataProvider myProvider = null;
			if (destinationDataProvider == null) {
				registrDestinationDataProvider();
			}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(getDestName(), connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			JCoDestination destination = executeCalls(getDestName());

			// pobranie funkcji rfc o zadanej nazwie
			JCoFunction getDetailfunction = destination.getRepository().getFunction("Z_PWF_GET_DATA_INVCE_DETAIL");
			getDetailfunction.getImportParameterList().setValue("INVOICEDOCNUMBER", invoiceDocNr);
			getDetailfunction.getImportParameterList().setValue("FISCALYEAR", invoiceYear);

			// komitowanie danych
			JCoContext.begin(destination);
			getDetailfunction.execute(destination);
			
			// Odczytac basket
	    	log.debug("Okreslenie sciezki akceptacji na podstawie basketu");
	    	// The basket code selects the path: A closes the invoice, C leads to acceptance, D
	    	// leads to verification, and any other value leads to acceptance.
	    	String evBasket = (String) getDetailfunction.getExportParameterList().getValue("EV_BASKET");
	    	// ustawienie basketa
	    	ctx.put("basket", evBasket);
	    	
	    	// wybor sciezki na podstawie basketa
	    	if (evBasket.compareTo("A") == 0) {
	    		ctx.put("Action", "close_invoice");
	    	} else if (evBasket.compareTo("C") == 0) {
	    		ctx.put("Action", "go_to_accept");
	    	} else if (evBasket.compareTo("D") == 0) {
	    		ctx.put("Action", "go_to_verify");
	    	} else {
	    		// standardowo sciezka z akceptacja
	    		ctx.put("Action", "go_to_accept");
	    	}
	    	log.debug("Pobrano EV_BASKET: " + evBasket + ", Action: " + ctx.get("Action"));

			JCoTable etEkgrpUsrTable = getDetailfunction.getTableParameterList().getTable("ET_EKGRP_USR");
			// Only the first row of ET_EKGRP_USR is used. An empty table leaves both approver and
			// verifer unset at this point.
			if (etEkgrpUsrTable.getNumRows() > 0) {
				etEkgrpUsrTable.setRow(0);
				bName = etEkgrpUsrTable.getString("BNAME");

				String approverLogin = getUserLoginByUserNr(bName);
				// An empty login means no platform user has this number. The key is then not set,
				// and only a warning is logged.
				if (approverLogin.compareTo("") != 0) {
					if (ctx.get("Action").equals("go_to_verify")) {
						ctx.put("verifer", approverLogin);
					} else {
						ctx.put("approver", approverLogin);
						// The header approver is kept separately, because the approver key is
						// cleared below whenever there are item rows. It is restored at the end if
						// no item yields an approver.
						approverFromHead = approverLogin;
					}
				} else {
					log.warn("W systemienie nie ma u\u017cytkownika o nr: " + bName);
				}
			}

			// Pobierz dane z HEADERDATA
			JCoStructure headerData =  getDetailfunction.getExportParameterList().getStructure("HEADERDATA");
			log.debug("Pobranie danych z HEADERDATA: "+headerData);
			ctx.put("posting_date", headerData.getString("PSTNG_DATE"));
			ctx.put("invoice_date", headerData.getString("DOC_DATE"));
			ctx.put("invoice_no", headerData.getString("REF_DOC_NO"));
			ctx.put("sap_document_type", headerData.getString("DOC_TYPE"));
			ctx.put("currency", headerData.getString("CURRENCY"));
			ctx.put("due_date", headerData.getString("BLINE_DATE"));
			
			//Pobierz date sprzedazy z BKPF VATDATE
			JCoStructure esBkpf = getDetailfunction.getExportParameterList().getStructure("ES_BKPF");
			ctx.put("date_of_sales", esBkpf.getString("VATDATE"));

	
			// Pobierz tabele ITEMDATA i ACCOUNTINGDATA
			JCoTable itemData = getDetailfunction.getTableParameterList().getTable("ITEMDATA");	
			log.debug("TABLE itemData"+itemData);
			JCoTable accountingData = getDetailfunction.getTableParameterList().getTable("ACCOUNTINGDATA");	
			log.debug("TABLE accountingData"+accountingData);

			// W poszczegolnych polach wstawiamy wartosci puste jesli nie ma zadnej w itemData
			if(itemData.getNumRows()==0 ) {
				ctx.put("po_line_item", "");
				ctx.put("po_number", "");
				ctx.put("po_quantity", "");
				ctx.put("po_unit", "");
				ctx.put("po_net_price", "");
				ctx.put("po_net_amount", "");
				ctx.put("po_vat_code", "");
				ctx.put("po_vat", "");
				ctx.put("po_vat_amount", "");
				ctx.put("po_material_number", "");
				ctx.put("po_detailed_line_descri", "");
			} else {
				// approver ustalany dalej na podstawie pozycji
				ctx.put("approver", "");
			}
			for(int i=0;i<itemData.getNumRows();i++) { 
				itemData.setRow(i);
				JCoRecordFieldIterator recordIterator = itemData.getRecordFieldIterator();
				
				String poItem  = "", poNumber  = "", poUnit  = "";
				// The defaults stay when a row lacks these fields: 0 for amounts and "" for texts.
				BigDecimal quantity = new BigDecimal(0);
				BigDecimal itemAmount = new BigDecimal(0);
				while(recordIterator.hasNextField()) {
					JCoField field = recordIterator.nextField();
					if(field.getName().equals("PO_ITEM")) {
						poItem = (String)field.getValue(); 
					} else if(field.getName().equals("PO_NUMBER")) { 
						poNumber = (String)field.getValue();
					} else if(field.getName().equals("QUANTITY")) { 
						quantity = (BigDecimal)field.getValue();
					} else if(field.getName().equals("PO_UNIT")) { 
						poUnit = (String)field.getValue();
					} else if(field.getName().equals("ITEM_AMOUNT")) { 
						itemAmount =  (BigDecimal)field.getValue();
					}
				}
				
				String materialNumber = "", description = "";
				Double netPrice = 0.00;
				
				// cena netto = kwota pozycji / ilosc
				if(quantity.doubleValue()!=0) {
					netPrice = MathFunctions.round(itemAmount.doubleValue()/quantity.doubleValue(),4);
				}
				
				// One extra RFC call is made per item row on the same destination, so the cost
				// grows with the number of items.
				JCoFunction getPurordItems = destination.getRepository().getFunction("Z_PWF_GET_DATA_PURORD_DETAIL");
				getPurordItems.getImportParameterList().setValue("PURCHASEORDER", poNumber);
				getPurordItems.execute(destination); // wykonanie funkcji
				
				// przy akceptacji approvera pobieramy z PO
				if(ctx.get("Action").equals("go_to_accept")) {
					// nalezy pobrac approvera z PO dla kazdego PO ktore jest dolaczone i go akumulowac
					JCoTable etEkgrp = getPurordItems.getTableParameterList().getTable("ET_EKGRP_USR");
					// Only the first row of ET_EKGRP_USR from the purchase order is used.
					if(etEkgrp.getNumRows()>=1) {
						etEkgrp.setRow(0);
						String approverNumber = etEkgrp.getString("BNAME");
						log.debug("Pobrano nr APPROVERA: " +approverNumber);

						String approverLogin = getUserLoginByUserNr(approverNumber);

						if(approverLogin.compareTo("") != 0) {
							// Doklejamy approvera do uprzednio pobranych wartosci
							String curApprovers = (String) ctx.get("approver");
							// jesli to jest pierwszy approver to ustawiamy
							if(curApprovers.compareTo("") == 0) {
								ctx.put("approver", approverLogin);
							} else {
								ctx.put("approver", curApprovers + ";" + approverLogin);
							}
						}else {
							log.warn("W systemienie nie ma u\u017cytkownika o nr: " +approverNumber);
						}
					}
					else {
						log.warn("Brak wyników w funkcji ET_EKGRP_USR. Nie pobrano Approvera");
					}
				}

				JCoTable poItemTable = getPurordItems.getTableParameterList().getTable("POITEM");
				// The material and short text come from the first POITEM row only. Without rows
				// they stay "".
				if(poItemTable.getNumRows()>=1) {
					poItemTable.setRow(0);
					materialNumber = poItemTable.getString("MATERIAL");
				    description = poItemTable.getString("SHORT_TEXT");
				} else {
					log.warn("Brak wyników w funkcji BAPI_PO_GETDETAIL1. Nie pobrano MATERIAL i SHORT_TEXT");
				}
				
				// Ustawianie wartoœci obiektu Map ctx dla ItemData
				// Ustawaienie pierwszych wartosci po i elementow do tabelki
				if(i==0) {
					ctx.put("po_line_item", poItem);
					ctx.put("po_number", poNumber);
					// Numbers are written through double's toString, so a quantity of 3 becomes
					// "3.0".
					ctx.put("po_quantity", String.valueOf(quantity.doubleValue()));					
					ctx.put("po_unit", poUnit);
					ctx.put("po_net_amount", String.valueOf(itemAmount.doubleValue()));
					ctx.put("po_net_price", String.valueOf(netPrice.doubleValue()));
					ctx.put("po_material_number",  materialNumber);
					ctx.put("po_detailed_line_descri",  description);

				} else {
				// Doklejanie kolejnych wartosci po i elementow do tabelki
					ctx.put("po_line_item", ctx.get("po_line_item") + ";" + poItem);
					ctx.put("po_number", ctx.get("po_number") + ";" + poNumber);
					ctx.put("po_quantity", ctx.get("po_quantity") + ";" + String.valueOf(quantity.doubleValue()));					
					ctx.put("po_unit", ctx.get("po_unit") + ";" + poUnit);
					ctx.put("po_net_amount", ctx.get("po_net_amount") + ";" + String.valueOf(itemAmount.doubleValue()));
					ctx.put("po_net_price", ctx.get("po_net_price") + ";" + String.valueOf(netPrice.doubleValue()));
					ctx.put("po_material_number", ctx.get("po_material_number") + ";" +  materialNumber);
					ctx.put("po_detailed_line_descri", ctx.get("po_detailed_line_descri") + ";" + description);
					
				}
			}
			
			// This fallback applies only on the acceptance path with item rows present, when no
			// item produced an approver. The header approver is then used, and it may itself be
			// "".
			if((ctx.get("Action").equals("go_to_accept"))&&(itemData.getNumRows() > 0) && (ctx.get("approver").toString().compareTo("") == 0)) {	
				// jesli nie udalo sie pobrac approvera z pozycji, ustawiamy approvera z naglowka
				log.debug("Na podstawie tabeli nie pobrano approvera, ustawiamy z head: "+approverFromHead);
				ctx.put("approver", approverFromHead);
			}
			
			// Procesowanie wyników dla tabeli etDetermLog
			JCoTable etDetermLog = getDetailfunction.getTableParameterList().getTable("ET_DETERM_LOG");			
			// Only the row under the current cursor, the first one, is read from ET_DETERM_LOG. It
			// is stored as the warning.
			if(!etDetermLog.isEmpty()) {
				log.debug("SAP LOG: " + etDetermLog.getString("BAPI_MSG"));
				ctx.put("warning", etDetermLog.getString("BAPI_MSG"));
			}
			
			// Koniec operacji komitowania
			JCoContext.end(destination);

		} catch (Exception e) {
			// Any failure, including a missing structure or a null basket, ends here. The partial
			// ctx is dropped and null is returned.
			log.error(e.getMessage(), e);
			ctx = null;
		}
		return ctx;
	}

	
	/**
	 * Scans all platform users and compares the user number case-insensitively. It returns the
	 * first matching login, or "" when no user matches.
	 */
	public static String getUserLoginByUserNr(String nr) {
		UserFinder uf = FinderFactory.getUserFinder();
		List<User> users = uf.getAll();

		String approverLogin = "";
		for (User user : users) {
			if (user.getNumber() != null && (user.getNumber().compareToIgnoreCase(nr)==0 )) {
				approverLogin = user.getUserName();
				break;
			}
		}	
		return approverLogin;
	}
	
	

	/**
	 * Klasa ksiêguje fakturê w SAP
	 * 
	 * @param connectProperties
	 *            - propercisy po³¹czenia do SAP (min. host, sys nr, klient,
	 *            user, hase³ko, jêzyk)
	 * @param invoiceDocNr
	 *            - nr faktury w SAP
	 * @param headerDataMap
	 *            - nag³ówek faktury
	 * @param headerDataXMap
	 *            - identyfikatry pól nagl³ówka
	 * @param poItemListMap
	 *            - dane pozycji faktury 
	 * @param glItemListMap
	 *            - dane pozycji kontowych faktury
	 * @param invoiceYear
	 *            - rok kiedy zosta³a sprowadzona faktura do SAP
	 * 
	 * @return zwraca nr ksiêgowania lub komunikat o bledzie
	 * @throws Exception
	 */
	public static String postDataToSap(Properties connectProperties, String invoiceDocNr,
			Map<String, Object> headerDataMap, Map<String, Object> headerDataXMap,
			List<Map<String, Object>> poItemListMap, List<Map<String, Object>> glItemListMap, String invoiceYear)
			throws Exception {
		// Posts changed invoice data and returns the posting number or the collected SAP error
		// messages. The log label is shared with initInvoiceDataInSap.
		log.info("************ initInvoiceDataInSap ************");
		String response = "";
		try {

			MyDestinationDataProvider myProvider = null;
			if (destinationDataProvider == null) {
				registrDestinationDataProvider();
			}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(getDestName(), connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			JCoDestination destination = executeCalls(getDestName());

			// pobranie funkcji rfc o zadanej nazwie
			JCoFunction changeInvoiceDataFunction = destination.getRepository().getFunction("Z_PWF_CHG_INVCE_MM");

			// ustawienie comitowania transakcji
			changeInvoiceDataFunction.getImportParameterList().setValue("IV_COMMIT", "X");

			// ustawienie nr dokumentu faktury w SAP
			changeInvoiceDataFunction.getImportParameterList().setValue("INVOICEDOCNUMBER", invoiceDocNr);

			// ustawienie roku zakupu
			changeInvoiceDataFunction.getImportParameterList().setValue("FISCALYEAR", invoiceYear);

			// ustawienie TABLE_CHANGE struktura
			JCoStructure tableChange = changeInvoiceDataFunction.getImportParameterList()
					.getStructure("TABLE_CHANGE");
			log.debug("TABLE_CHANGE Structure" + tableChange);
			// Both tables are flagged as changed on every call, even when the matching list is
			// empty and no rows are sent.
			tableChange.setValue("ITEMDATA", "X");
			tableChange.setValue("GLACCOUNTDATA", "X");

			// wbicie do headera faktury danych
			JCoStructure headerData = changeInvoiceDataFunction.getImportParameterList()
					.getStructure("HEADERDATA_CHANGE");
			log.debug("HEADERDATA_CHANGE Structure" + headerData);
			for (Map.Entry<String, Object> entry : headerDataMap.entrySet()) {
				headerData.setValue(entry.getKey(), entry.getValue());
			}

			// wbicie do headera faktury danych identyfikatorów
			JCoStructure headerDataX = changeInvoiceDataFunction.getImportParameterList()
					.getStructure("HEADERDATA_CHANGEX");
			log.debug("HEADERDATA_CHANGEX Structure" + headerDataX);
			for (Map.Entry<String, Object> entry : headerDataXMap.entrySet()) {
				headerDataX.setValue(entry.getKey(), entry.getValue());
			}

			// wbicie do pozycji faktury danych z listy map danych
			if (poItemListMap.size() > 0) {
				JCoTable poItems = changeInvoiceDataFunction.getTableParameterList().getTable("ITEMDATA");
				log.debug("ITEMDATA Table" + poItems);
				for (int i = 0; i < poItemListMap.size(); i++) {
					poItems.appendRow();
					for (Map.Entry<String, Object> entry : poItemListMap.get(i).entrySet()) {
						poItems.setValue(entry.getKey(), entry.getValue());
					}
				}
			}

			// wbicie do pozycji kontowych faktury danych z listy map danych
			if (glItemListMap.size() > 0) {
				JCoTable glItems = changeInvoiceDataFunction.getTableParameterList().getTable("GLACCOUNTDATA");
				log.debug("ITEMDATA Table" + glItems);
				for (int i = 0; i < glItemListMap.size(); i++) {
					glItems.appendRow();
					for (Map.Entry<String, Object> entry : glItemListMap.get(i).entrySet()) {
						glItems.setValue(entry.getKey(), entry.getValue());
					}
				}
			}

			//komitowanie danych
			JCoContext.begin(destination);
			changeInvoiceDataFunction.execute(destination);

			// pobierz zawartoœæ tabeli parametrów 'ET_RET2'
			log.debug("Pobranie tablicy bledow- weryfikacja czy Inicjacja faktury sie uda\u0142a");
			JCoParameterList tableParameterList = changeInvoiceDataFunction.getTableParameterList();
			JCoTable exportTable = tableParameterList.getTable("ET_RET2");
			log.debug("RETURN JCoTable" + exportTable);

			// Pobierz informacje czy zawartosc pola return posiada bledy czy
			// warningi
			String errorMsg = "";
			boolean addMsgToComment = false;

			// Iteracja po wierszach i odczytaæ komunikat
			for (int i = 0; i < exportTable.getNumRows(); i++) {
				exportTable.setRow(i);
				JCoRecordFieldIterator recordIterator = exportTable.getRecordFieldIterator();
				errorMsg = "";

				addMsgToComment = false;
				while (recordIterator.hasNextField()) {
					JCoField field = recordIterator.nextField();

					if (field.getName().equals("TYPE") && (field.getValue().equals("A") || field.getValue().equals("X") || field.getValue().equals("E"))) {
						addMsgToComment = true;
					}

					if (field.getName().equals("MESSAGE")) {
						errorMsg = (String) field.getValue();
					}

					if (addMsgToComment && !errorMsg.equals("")) {
						response += "SAP MESSAGE: " + errorMsg + ";  ";
						break;
					}
				}
			}
			// The posting number is read by a second RFC call, made only when no error rows were
			// found.
			if (response.equals("")) {
				log.debug("Brak bledow. Pobieramy nr ksiegowania");
				JCoFunction invceDetailFunction = destination.getRepository().getFunction("Z_PWF_GET_DATA_INVCE_DETAIL");
				invceDetailFunction.getImportParameterList().setValue("INVOICEDOCNUMBER", invoiceDocNr);
				invceDetailFunction.getImportParameterList().setValue("FISCALYEAR", invoiceYear);				
				invceDetailFunction.execute(destination);
				
				JCoStructure esBkpf = invceDetailFunction.getExportParameterList().getStructure("ES_BKPF");	
				log.debug("Structure esBkpf: " +esBkpf);
				// The first field of ES_BKPF is read by position, so the result depends on the
				// field order of that structure.
				response = esBkpf.getString(0);

			}
			log.debug("RESPONSE: " + response);
			// Koniec operacji komitowania
			JCoContext.end(destination);

			return response;
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Klasa stawieni¹ blokadê p³atnoœci na fakturze w SAP
	 * 
	 * @param connectProperties
	 *            - properies z po³aczeniem do SAP
	 * @param invoiceDocNr
	 *            - nr faktury w SAP
	 * @param invoiceYear
	 *            - rok w którym zosta³a sprowadzona faktura
	 * @param paymentBlock
	 *            - string reprezentuj¹cy, i zostawiaæ czy zdejmowaæ blokadê
	 *            ("YES"/"NO")
	 * @return "OK"
	 * @throws Exception
	 */
	public static String postPaymentBlockToSap(Properties connectProperties, String invoiceDocNr, String invoiceYear,
			String paymentBlock) throws Exception {
		// Sets or clears the payment block and marks ITEM_TEXT as COMPLETED. It always returns
		// "OK" and does not inspect any SAP return table.
		log.info("************ postPaymentBlockToSap ************");
		String response = "";
		
		MyDestinationDataProvider myProvider = null;
		if (destinationDataProvider == null) {
			registrDestinationDataProvider();
		}
		myProvider = destinationDataProvider;
		myProvider.changeProperties(getDestName(), connectProperties);
		// tworzenie gniazda dla tranzakcji w systemie zdalnym
		JCoDestination destination = executeCalls(getDestName());

		// pobranie funkcji rfc o zadanej nazwie
		JCoFunction changeInvoiceDataFunction = destination.getRepository().getFunction("Z_PWF_CHG_INVCE_MM");

		// ustawienie comitowania transakcji
		changeInvoiceDataFunction.getImportParameterList().setValue("IV_COMMIT", "X");
		

		// ustawienie nr dokumentu faktury w SAP
		changeInvoiceDataFunction.getImportParameterList().setValue("INVOICEDOCNUMBER", invoiceDocNr);

		// ustawienie roku zakupu
		changeInvoiceDataFunction.getImportParameterList().setValue("FISCALYEAR", invoiceYear);


		// wbicie do headera faktury danych
		JCoStructure headerData = changeInvoiceDataFunction.getImportParameterList()
				.getStructure("HEADERDATA_CHANGE");
		log.debug("HEADERDATA_CHANGE Structure" + headerData);
		// Only "YES", in any case, sets block A. Every other value, including "NO", clears the
		// block.
		if (paymentBlock.equalsIgnoreCase("YES")) {
			// ustawiamy blokadê
			headerData.setValue("PMNT_BLOCK", "A");
		} else {
			// zdejmujemy blokadê
			headerData.setValue("PMNT_BLOCK", "");
		}
		headerData.setValue("ITEM_TEXT", "COMPLETED");

		// wbicie do headera faktury danych identyfikatorów
		JCoStructure headerDataX = changeInvoiceDataFunction.getImportParameterList()
				.getStructure("HEADERDATA_CHANGEX");
		log.debug("HEADERDATA_CHANGEX Structure" + headerDataX);
		// Both X flags are needed so that the change call applies PMNT_BLOCK and ITEM_TEXT,
		// including the empty block value.
		headerDataX.setValue("PMNT_BLOCK", "X");
		headerDataX.setValue("ITEM_TEXT", "X");

		// komitowanie danych
		JCoContext.begin(destination);
		changeInvoiceDataFunction.execute(destination);

		response = "OK";
		return response;
	}
	
	/**
	 * Uses connection data from the engine properties, not from the caller. It returns
	 * INVOICE_STATUS and REF_DOC_NO.
	 */
	public static Map<String, String> getInvoiceStatusAndRefDocNr(String invoiceDocNr, String invoiceYear) throws Exception {
		log.info("************ getInvoiceStatus ************");
		Map<String, String> response = new HashMap<String, String>();

		MyDestinationDataProvider myProvider = null;
		if (destinationDataProvider == null) {
			registrDestinationDataProvider();
		}
		myProvider = destinationDataProvider;
		myProvider.changeProperties(getDestName(), getDestinationPropertiesFromUI());
		// tworzenie gniazda dla tranzakcji w systemie zdalnym
		JCoDestination destination = executeCalls(getDestName());

		// pobranie funkcji rfc o zadanej nazwie
		JCoFunction invceDetailFunction = destination.getRepository().getFunction("Z_PWF_GET_DATA_INVCE_DETAIL");
		
		invceDetailFunction.getImportParameterList().setValue("INVOICEDOCNUMBER", invoiceDocNr);
		invceDetailFunction.getImportParameterList().setValue("FISCALYEAR", invoiceYear);
		
		invceDetailFunction.execute(destination);
	    
		log.debug(invceDetailFunction.getExportParameterList().getStructure("HEADERDATA"));
	    String itemText = (String)invceDetailFunction.getExportParameterList().getStructure("HEADERDATA").getValue("ITEM_TEXT");
	    String status = (String)invceDetailFunction.getExportParameterList().getStructure("HEADERDATA").getValue("INVOICE_STATUS");
	    String refDocNr = (String)invceDetailFunction.getExportParameterList().getStructure("HEADERDATA").getValue("REF_DOC_NO");
	    
	    log.debug("INVOICE_STATUS: " + status);
	    log.debug("ITEM_TEXT: " + itemText);
	    log.debug("REF_DOC_NO: " + refDocNr);
	    
	    // An ITEM_TEXT of SEND BACK, in any case, overrides the status reported by SAP.
	    if(itemText.equalsIgnoreCase("SEND BACK")) {
	    	status = "SEND BACK";
	    }
	    
	    response.put("INVOICE_STATUS", status);
	    response.put("REF_DOC_NO", refDocNr);

		return response;
	}
	
	/**
	 * Returns header data of the posted document. Both dates are formatted as four-digit year,
	 * then month, then day.
	 */
	public static Map<String, String> getPostedInvoiceData(String invoiceDocNr, String invoiceYear) throws Exception {
		log.info("************ getPostedInvoiceData ************");

		MyDestinationDataProvider myProvider = null;
		if (destinationDataProvider == null) {
			registrDestinationDataProvider();
		}
		myProvider = destinationDataProvider;
		myProvider.changeProperties(getDestName(), getDestinationPropertiesFromUI());
		// tworzenie gniazda dla tranzakcji w systemie zdalnym
		JCoDestination destination = executeCalls(getDestName());

		// pobranie funkcji rfc o zadanej nazwie
		JCoFunction invceDetailFunction = destination.getRepository().getFunction("Z_PWF_GET_DATA_INVCE_FI_HDR");
		
		invceDetailFunction.getImportParameterList().setValue("INVOICEDOCNUMBER", invoiceDocNr);
		invceDetailFunction.getImportParameterList().setValue("FISCALYEAR", invoiceYear);
		
		invceDetailFunction.execute(destination);
	    
		log.debug(invceDetailFunction.getExportParameterList().getStructure("ES_BKPF"));
	    
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    Map<String, String> data = new HashMap<String, String>();
	
		JCoStructure esBkpf = invceDetailFunction.getExportParameterList().getStructure("ES_BKPF");
		data.put("sap_inv_number", (String)esBkpf.getValue("BELNR"));
		data.put("invoice_type", (String)esBkpf.getValue("BLART"));
		data.put("invoice_date", dateFormat.format(esBkpf.getDate("BLDAT")));
		data.put("posting_date", dateFormat.format(esBkpf.getDate("BUDAT")));
		data.put("sap_user", (String)esBkpf.getValue("USNAM"));
		
	    log.debug("Data: " + data.toString());

		return data;
	}
	
	/**
	 * Reads the whole ET_REJECTED table without any import parameters and filters it here by exact
	 * BELNR and GJAHR match. It returns "" when nothing matches.
	 */
	public static String getRejectedInvoiceData(String invoiceDocNr, String invoiceYear) throws Exception {
		log.info("************ getRejectedInvoiceData ************");
		String reason = "";
		
		MyDestinationDataProvider myProvider = null;
		if (destinationDataProvider == null) {
			registrDestinationDataProvider();
		}
		myProvider = destinationDataProvider;
		myProvider.changeProperties(getDestName(), getDestinationPropertiesFromUI());
		// tworzenie gniazda dla tranzakcji w systemie zdalnym
		JCoDestination destination = executeCalls(getDestName());

		// pobranie funkcji rfc o zadanej nazwie
		JCoFunction invceDetailFunction = destination.getRepository().getFunction("Z_PWF_GET_DATA_INVCE_REJECTED");
				
		invceDetailFunction.execute(destination);
		
		JCoTable etReturn = invceDetailFunction.getTableParameterList().getTable("ET_REJECTED");
		int size = etReturn.getNumRows();
		if(size == 0)
			log.warn("Brak danych w tabeli ET_REJECTED");
		
		for(int i=0; i<size; i++) {
			etReturn.setRow(i);
			if((etReturn.getString("BELNR").equals(invoiceDocNr)) && (etReturn.getString("GJAHR").equals(invoiceYear))) {
				reason = etReturn.getString("REASON");
				log.debug("Znaleziono reason dla dokumentu: " + invoiceDocNr + ", invoiceYear: " + invoiceYear + ", REASON: " + reason);
				break;
			} 
			
			// The missing-reason warning is logged only after the last row has been compared
			// without a match.
			if(i==(size-1))
				log.warn("BRAK REASON DLA DOKUMENTU: " + invoiceDocNr + ", invoiceYear: " + invoiceYear);
		}
		return reason;
	}
	
	/**
	 * Pobiera funkcjê ksiêguj¹c¹ fakturê i tabelê RETURN (bez wykonania funkcji)
	 * 
	 * @param connectProperties
	 *            - propercisy po³¹czenia do SAP (min. host, sys nr, klient,
	 *            user, hase³ko, jêzyk)
	 * @param invDocNr
	 *            - nr faktury do zakêgowania
	 * 
	 * @return   - pusty string
	 * @throws Exception
	 */
	public static String postTheIinvoice(Properties connectProperties, String invDocNr)
			throws Exception {
		// Prepares the function and reads its RETURN table without executing it. It always returns
		// "".
		log.info("************ initInvoiceDataInSap ************");
		String response = "";
		try {
				
			MyDestinationDataProvider myProvider = null;
			if (destinationDataProvider == null) {
				registrDestinationDataProvider();
			}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(getDestName(), connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			JCoDestination destination = executeCalls(getDestName());

			// pobranie funkcji rfc o zadanej nazwie Z_PWF_CRT_INVCE_MM
			JCoFunction createInvoiceFunction = destination.getRepository().getFunction("Z_PWF_CRT_INVCE_MM");
			
			// ustawienie nr dokumentu
			createInvoiceFunction.getImportParameterList().setValue("INVOICEDOCNUMBER", invDocNr);

			JCoTable exportTable = createInvoiceFunction.getTableParameterList().getTable("RETURN");
			log.debug("exportTable: "+ exportTable);

			return response;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Klasa tworzy zamówieenie zakupu w SAP
	 * 
	 * @param connectProperties
	 *            - properties z po³aczeniem do SAP
	 * @param orderHeaderMap
	 *            - dane wartoœciowe nag³ówka
	 * @param orderHeaderXMap
	 *            - identyfikatory nag³ówka zakupu
	 * @param orderTextHearderMap
	 *            - nag³ówek opisu dokumentu
	 * @param orderTextHearderXMap
	 *            - dane wartoœciowe nag³ówka opisu dokumentu
	 * @param poItemListMap
	 *            - dane wartoœciowe pozycji zakupu
	 * @param poItemListXMap
	 *            - identyfikatory pozycji zakupu
	 * @param poScheduleListMap
	 *            - dane schedu³u pozycji
	 * @param poScheduleListXMap
	 *            - identyfikatory schedu³u pozycji
	 * @param poAccountListMap
	 *            - dane konta zakupu
	 * @param poAccountListXMap
	 *            - identyfikatory konta zakupu
	 * @param poTextListMap
	 *            - dane opisu pozycji zakupu
	 * 
	 * @return   - kod utworzonego zamówienia zakupu lub komunikat o bledzie
	 * @throws Exception
	 */
	public static String createPOinSAP(Properties connectProperties, Map<String, Object> orderHeaderMap,
			Map<String, Object> orderHeaderXMap, Map<String, Object> orderTextHearderMap,
			Map<String, Object> orderTextHearderXMap, List<Map<String, Object>> poItemListMap,
			List<Map<String, Object>> poItemListXMap, List<Map<String, Object>> poScheduleListMap,
			List<Map<String, Object>> poScheduleListXMap, List<Map<String, Object>> poAccountListMap,
			List<Map<String, Object>> poAccountListXMap, List<Map<String, Object>> poTextListMap) throws Exception {
		// Creates a purchase order and returns its number, or the SAP error messages when any row
		// has type A, X or E.
		log.info("************ createPOinSAP ************");
		String response = "";
		try {

			MyDestinationDataProvider myProvider = null;
			if (destinationDataProvider == null) {
				registrDestinationDataProvider();
			}
			myProvider = destinationDataProvider;
			myProvider.changeProperties(getDestName(), connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			JCoDestination destination = executeCalls(getDestName());

			// pobranie funkcji rfc o zadanej nazwie
			JCoFunction createPurchaseOrderFunction = destination.getRepository().getFunction("Z_PWF_CRT_PURORD");

			// ustawienie comitowania transakcji
			createPurchaseOrderFunction.getImportParameterList().setValue("IV_COMMIT", "X");

			// wbicie do headera zamówienia zakupu danych
			JCoStructure poOrderHeader = createPurchaseOrderFunction.getImportParameterList()
					.getStructure("POHEADER");
			log.debug("Header Structure" + poOrderHeader);
			for (Map.Entry<String, Object> entry : orderHeaderMap.entrySet()) {
				poOrderHeader.setValue(entry.getKey(), entry.getValue());
			}

			// wbicie do headera zamówienia zakupu identyfikatorów
			JCoStructure poOrderHeaderX = createPurchaseOrderFunction.getImportParameterList()
					.getStructure("POHEADERX");
			log.debug("Header X Structure" + poOrderHeaderX);
			for (Map.Entry<String, Object> entry : orderHeaderXMap.entrySet()) {
				poOrderHeaderX.setValue(entry.getKey(), entry.getValue());
			}

			// wbicie do headera texta danych
			JCoTable poTextheader = createPurchaseOrderFunction.getTableParameterList().getTable("POTEXTHEADER");
			log.debug("POTEXTHEADER Table: " + poTextheader);
			// The text header always gets exactly one row, even when its map is empty.
			poTextheader.appendRow();
			for (Map.Entry<String, Object> entry : orderTextHearderMap.entrySet()) {
				poTextheader.setValue(entry.getKey(), entry.getValue());
			}

			// wbicie pozycji danych
			JCoTable poItems = createPurchaseOrderFunction.getTableParameterList().getTable("POITEM");
			log.debug("poItems Table" + poItems);
			for (int i = 0; i < poItemListMap.size(); i++) {
				poItems.appendRow();
				for (Map.Entry<String, Object> entry : poItemListMap.get(i).entrySet()) {
					poItems.setValue(entry.getKey(), entry.getValue());
				}
			}

			// wbicie pozycji identyfikatorów
			JCoTable poItemsX = createPurchaseOrderFunction.getTableParameterList().getTable("POITEMX");
			log.debug("POITEMX Table" + poItemsX);
			for (int i = 0; i < poItemListXMap.size(); i++) {
				poItemsX.appendRow();
				for (Map.Entry<String, Object> entry : poItemListXMap.get(i).entrySet()) {
					poItemsX.setValue(entry.getKey(), entry.getValue());
				}
			}

			// wbicie danych konta
			JCoTable bapiMePoAccount = createPurchaseOrderFunction.getTableParameterList().getTable("POACCOUNT");
			log.debug("BAPIMEPOACCOUNT Table" + bapiMePoAccount);
			for (int i = 0; i < poAccountListMap.size(); i++) {
				bapiMePoAccount.appendRow();
				for (Map.Entry<String, Object> entry : poAccountListMap.get(i).entrySet()) {
					bapiMePoAccount.setValue(entry.getKey(), entry.getValue());
				}
			}

			// wbicie indentyfikatorów konta
			JCoTable bapiMePoAccountX = createPurchaseOrderFunction.getTableParameterList().getTable("POACCOUNTX");
			log.debug("BAPIMEPOACCOUNTX Table" + bapiMePoAccountX);
			for (int i = 0; i < poAccountListXMap.size(); i++) {
				bapiMePoAccountX.appendRow();
				for (Map.Entry<String, Object> entry : poAccountListXMap.get(i).entrySet()) {
					bapiMePoAccountX.setValue(entry.getKey(), entry.getValue());
				}
			}

			// wbicie danych schedu³u
			JCoTable bapiMePoSchedules = createPurchaseOrderFunction.getTableParameterList().getTable("POSCHEDULE");
			log.debug("POSCHEDULE Table" + bapiMePoSchedules);
			for (int i = 0; i < poScheduleListMap.size(); i++) {
				bapiMePoSchedules.appendRow();
				for (Map.Entry<String, Object> entry : poScheduleListMap.get(i).entrySet()) {
					bapiMePoSchedules.setValue(entry.getKey(), entry.getValue());
				}
			}

			// wbicie identyfikatorów schedu³u
			JCoTable bapiMePoSchedulesX = createPurchaseOrderFunction.getTableParameterList().getTable("POSCHEDULEX");
			log.debug("POSCHEDULEX Table" + bapiMePoSchedulesX);
			for (int i = 0; i < poScheduleListXMap.size(); i++) {
				bapiMePoSchedulesX.appendRow();
				for (Map.Entry<String, Object> entry : poScheduleListXMap.get(i).entrySet()) {
					bapiMePoSchedulesX.setValue(entry.getKey(), entry.getValue());
				}
			}
			// komitowanie danych
			JCoContext.begin(destination);
			createPurchaseOrderFunction.execute(destination);

			JCoContext.begin(destination);
			// pobierz zawartoœæ tabeli parametrów 'RETURN'
			log.debug("Pobranie tablicy bledow- weryfikacja czy PO sie utworzy\u0142o");
			JCoParameterList tableParameterList = createPurchaseOrderFunction.getTableParameterList();
			JCoTable exportTable = tableParameterList.getTable("RETURN");
			log.debug("RETURN JCoTable" + exportTable);

			// Pobierz informacje czy zawartosc pola return posiada bledy czy
			// warningi
			String errorMsg = "";
			boolean addMsgToComment = false;

			// Iteracja po wierszach i odczytaæ komunikat
			for (int i = 0; i < exportTable.getNumRows(); i++) {
				exportTable.setRow(i);
				JCoRecordFieldIterator recordIterator = exportTable.getRecordFieldIterator();
				errorMsg = "";
				addMsgToComment = false;
				while (recordIterator.hasNextField()) {
					JCoField field = recordIterator.nextField();

					if (field.getName().equals("TYPE") && (field.getValue().equals("A") || field.getValue().equals("X") || field.getValue().equals("E"))) {
						addMsgToComment = true;
					}

					if (field.getName().equals("MESSAGE")) {
						errorMsg = (String) field.getValue();
					}

					if (addMsgToComment && !errorMsg.equals("")) {
						response += "SAP MESSAGE: " + errorMsg + ";  ";
						break;
					}
				}
			}
			// The order number is read from EXPHEADER only when no error messages were collected.
			if (response.equals("")) {
				JCoStructure expHeaderStruc = createPurchaseOrderFunction.getExportParameterList()
						.getStructure("EXPHEADER");
				log.debug("EXPHEADER Structure" + expHeaderStruc);
				response = expHeaderStruc.getString("PO_NUMBER");
				log.debug("poNumber: " + response);
			}
			// Koniec operacji komitowania
			JCoContext.end(destination);

			return response;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Klasa implementuj¹ca metody wzorca dostawcy parametrów po³¹czenia z
	 * systemem zdalnym.
	 */
	private static class MyDestinationDataProvider implements DestinationDataProvider {
		/**
		 * Set by JCo through setDestinationDataEventListener. It is used to tell JCo about stored
		 * or removed destinations.
		 */
		private DestinationDataEventListener dataEventListener;
		/**
		 * Maps a destination name to its connection properties. Access is guarded by synchronizing
		 * on this map in changeProperties.
		 */
		private HashMap<String, Properties> secureDBStorage = new HashMap<String, Properties>();

		/**
		 * Pobiera parametry po³¹czenia z systemem zdalnym na podstawie nazwy
		 * destynacji ({@code destinationName}).
		 */
		@Override
		public Properties getDestinationProperties(String destinationName) {
			try {
				Properties p;

				p = secureDBStorage.get(destinationName);

				// Returning null tells JCo that the destination is unknown to this provider.
				if (p == null) {
					return null;
				}
				// An entry that exists but is empty is reported as an invalid configuration, not
				// as an unknown destination.
				if (p.isEmpty()) {
					throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION,
							"Destination configuration is incorrect", null);
				}

				return p;
			} catch (RuntimeException re) {
				throw new DataProviderException(DataProviderException.Reason.INTERNAL_ERROR, re);
			}
		}

		@Override
		public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
			this.dataEventListener = eventListener;
		}

		@Override
		public boolean supportsEvents() {
			// Returning true makes JCo hand over its event listener, which changeProperties
			// depends on.
			return true;
		}

		/**
		 * Zapisuje lub usuwa parametry destynacji i powiadamia o tym
		 * bibliotekê RFC przez {@code dataEventListener}.
		 */
		private void changeProperties(String destName, Properties properties) {
			synchronized (secureDBStorage) {
				// Null properties remove the destination. JCo is notified only if an entry was
				// actually removed.
				if (properties == null) {
					// usuniêcie propercisów po³¹czenia do uk³adu
					if (secureDBStorage.remove(destName) != null) {
						this.dataEventListener.deleted(destName);
					}
				} else {
					if (dataEventListener == null) {
						log.warn("eL (DestinationDataEventListener) = null");
						destinationDataProvider = null;
					}
					// edycja propercisów po³¹czenia do uk³ada
					secureDBStorage.put(destName, properties);
					dataEventListener.updated(destName);
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////

	/**
	 * Ustanowienie po³aczenia do systemu i zwrócenie destination.
	 * 
	 * @param destName
	 *            - nazwa destynacji
	 * @return destination po³aczenia do systemu
	 * @throws JCoException
	 */
	public static JCoDestination executeCalls(String destName) throws JCoException {
		log.trace("************ executeCalls(destName=" + destName + ") ************");
		JCoDestination dest = null;
		try {
			// pobierz destynacjê o podanej nazwie, podaj¹c¹ na jakim systemie
			// bêdziemy operowaæ
			dest = JCoDestinationManager.getDestination(destName);
			// The ping makes an unreachable or misconfigured system fail here with a JCoException,
			// before any function lookup.
			dest.ping();
			log.info("Destination " + destName + " dziala");
			return dest;
		} catch (JCoException e) {
			throw e;
		}
	}

	/**
	 * Metoda pobieraj¹ca funkcjê z systemu.
	 * 
	 * @param dest
	 *            - destination po³aczenia do systemu,
	 * @param funcName
	 *            - nazwa funkcji rfc
	 * @return
	 * @throws JCoException
	 */
	public static JCoFunction getJCoFunction(JCoDestination dest, String funcName) throws JCoException {
		log.trace("************ getJCoFunction(dest, funcName=" + funcName + ") ************");
		JCoFunction function = null;
		try {
			function = dest.getRepository().getFunction(funcName);
			return function;
		} catch (JCoException e) {
			throw e;
		}
	}

	/**
	 * Zwraca czas rfc wywo³ania funkcji
	 * 
	 * @param duration
	 * @return
	 */
	private static String RFCExecutionDuration(long duration) {
		log.trace("************ RFCExecutionDuration(duration=" + String.valueOf(duration) + ") ************");
		String res = "";

		try {
	
		// Splits a millisecond count into days, hours, minutes, seconds and milliseconds, each
		// being the remainder within its larger unit. For example, 90061001 ms gives 1 day, 1
		// hour, 1 minute, 1 second and 1 millisecond.
		long days = TimeUnit.MILLISECONDS.toDays(duration);
		long hours = TimeUnit.MILLISECONDS.toHours(duration) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
		long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
		long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
		long miliseconds = TimeUnit.MILLISECONDS.toMillis(duration) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(duration));

		// Leading zero units are dropped, but zeros after the first non-zero unit are kept. A
		// value of 0 gives the sub-millisecond text.
		if (days > 0) {
			res = days + " dni, " + hours + " godzin, " + minutes + " minut, " + seconds + " sekund, " + miliseconds + " milisekund";
		} else if (hours > 0) {
			res = hours + " godzin, " + minutes + " minut, " + seconds + " sekund, " + miliseconds + " milisekund";
		} else if (minutes > 0) {
			res = minutes + " minut, " + seconds + " sekund, " + miliseconds + " milisekund";
		} else if (seconds > 0) {
			res = seconds + " sekund, " + miliseconds + " milisekund";
		} else if (miliseconds > 0) {
			res = miliseconds + " milisekund";
		} else {
			res = "ponizej jednej milisekundy";
		}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			res = "Blad podczas obliczania czasu";
		}
		return res;
	}

	/**
	 * Metoda komituj¹ca transkacjê
	 * 
	 * @param dest
	 *            - destination po³aczenia do systemu,
	 * @throws JCoException
	 */
	private static void commitTransaction(JCoDestination dest) throws JCoException {
		// BAPI_TRANSACTION_COMMIT commits work done earlier in the same session, so the caller
		// must hold a JCoContext on dest.
		log.trace("************ commitTransaction(dest) ************");
		JCoFunction function = null;
		String funcName = "BAPI_TRANSACTION_COMMIT";
		JCoParameterList parameters = null;
		JCoStructure structure = null;
		try {
			// pobierz funkcjê o podanej nazwie
			function = getJCoFunction(dest, funcName);
			// wykonanie funkcji
			function.execute(dest);
			// sprawdzenie listy wyjœæ 'export'
			parameters = function.getExportParameterList();
			if (parameters != null) {
				// pobranie struktury RETURN zawieraj¹c¹ komunikat rezultatu
				// commita
				structure = parameters.getStructure("RETURN");
				if (structure != null) {
					log.info("Wyswietlanie zawartosci parametru RETURN dla operacji commit");
					// wyswietl zawartosc paramteru RETURN
					JCoFieldIterator iter = structure.getFieldIterator();
					while (iter.hasNextField()) {
						JCoField field = iter.nextField();
						if (field != null) {
							String sName = field.getName();
							Object oValue = field.getValue();
							String sValue = "";
							if (oValue != null) {
								sValue = oValue.toString();
							}
							log.info(sName + "=" + sValue);
						}
					}
				} else {
					log.info("Brak struktury RETURN w wynikach funkcji " + funcName);
				}
			} else {
				log.info("Brak struktury RETURN w wynikach funkcji " + funcName);
			}
			log.info("Zakonczono operacje komitowania transakcji");
		} catch (JCoException e) {
			throw e;
		}
	}

	/**
	 * Wykonuje rollback aktualny transakcji
	 * 
	 * @param dest
	 *            - destination po³aczenia do systemu,
	 * @throws JCoException
	 */
	private static void rollbackTransaction(JCoDestination dest) throws JCoException {
		// BAPI_TRANSACTION_ROLLBACK discards uncommitted work of the same session. It needs the
		// same JCoContext as the failed call.
		log.trace("************ rollbackTransaction(dest) ************");
		JCoFunction function = null;
		String funcName = "BAPI_TRANSACTION_ROLLBACK";
		JCoParameterList parameters = null;
		JCoStructure structure = null;
		try {
			// pobierz funkcjê o podanej nazwie
			function = getJCoFunction(dest, funcName);
			// wykonanie funkcji rollback
			function.execute(dest);
			// sprawdzenie listy wyjœæ 'export'
			parameters = function.getExportParameterList();
			if (parameters != null) {
				// pobranie struktury RETURN zawieraj¹c¹ komunikat rezultatu
				// rollbacka
				structure = parameters.getStructure("RETURN");
				if (structure != null) {
					log.info("Wyswietlanie zawartosci parametru RETURN dla operacji rollback");
					// wyswietl zawartosc paramteru RETURN
					JCoFieldIterator iter = structure.getFieldIterator();
					while (iter.hasNextField()) {
						JCoField field = iter.nextField();
						if (field != null) {
							String sName = field.getName();
							Object oValue = field.getValue();
							String sValue = "";
							if (oValue != null) {
								sValue = oValue.toString();
							}
							log.info(sName + "=" + sValue);
						}
					}
				} else {
					log.info("Brak struktury RETURN w wynikach funkcji " + funcName);
				}
			} else {
				log.info("Brak struktury RETURN w wynikach funkcji " + funcName);
			}
			log.info("Zakonczono operacje rollback'u transakcji");
		} catch (JCoException e) {
			throw e;
		}
	}

	/**
	 * Pobiera zawartoœæ tabeli RETURN wywo³anej funkcji i dodaje jej wiersze
	 * do RETURNTABLE
	 * 
	 * @param function
	 * @param funcName
	 */
	private static void setReturnTable(JCoFunction function, String funcName) {
		// Appends one map per RETURN row to RETURNTABLE. Field names map to values.
		log.trace("************ setReturnTable(function, funcName=" + funcName + ") ************");
		JCoParameterList returnParam = null;
		JCoTable returnTab = null;
		HashMap<String, Object> oneRow = null;
		try {
			log.info("Pobieranie tabeli RETURN");
			returnParam = function.getTableParameterList();
			if (returnParam != null) {
				returnTab = returnParam.getTable("RETURN");
				if (returnTab.getNumRows() > 0) {
					returnTab.firstRow();
					// Iteracja po wierszach i odczytaæ interesuj¹ce wartoœci z
					// tabeli
					for (int i = 0; i < returnTab.getNumRows(); i++) {
						oneRow = new HashMap<String, Object>();
						// A failing row is logged and skipped, so the remaining rows are still
						// collected.
						try {
							returnTab.setRow(i);
							JCoFieldIterator iterator = returnTab.getFieldIterator();
							while (iterator.hasNextField()) {
								JCoField field = iterator.nextField();
								if (field != null) {
									String fieldName = field.getName();
									Object fieldValue = returnTab.getValue(fieldName);
									oneRow.put(fieldName, fieldValue);
								}
							}
							RETURNTABLE.add(oneRow);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				} else {
					log.info("Brak bledow zalogowanych w RETURN podczas wykonania funkcji " + funcName);
				}
			}
		} catch (Exception e) {
			log.info("Brak tabeli RETURN w funkcji " + funcName);
		}
	}

	public static Properties getDestinationPropertiesFromUI() throws Exception {
		// Re-reads all connection settings from the engine properties on every call, and also
		// refreshes the cached destination name.
		DEST_NAME = Shark.getInstance().getProperties().getProperty("DEST_NAME");
		HOST_NAME = Shark.getInstance().getProperties().getProperty("HOST_NAME");
		SYS_NR = Shark.getInstance().getProperties().getProperty("SYS_NR");
		CLIENT = Shark.getInstance().getProperties().getProperty("CLIENT");
		USER = Shark.getInstance().getProperties().getProperty("USER");
		PASSWORD = Shark.getInstance().getProperties().getProperty("PASSWORD");
		LANGUAGE = Shark.getInstance().getProperties().getProperty("LANGUAGE");

		return getDestinationPropertiesFromUI(HOST_NAME,  SYS_NR,  CLIENT,  USER,  PASSWORD,  LANGUAGE);   
	}
	
	public static Properties getDestinationPropertiesFromUI(String hostName, String sysNr, String client, String user, String password,
			String language) throws Exception {
		// The client, user and password values are left out of this log line.
		log.trace("************ getDestinationPropertiesFromUI(hostName=" + hostName + ", sysNr=" + sysNr
				+ ", client, user, password, language=" + language + ") ************");
		try {
			// wprowadz wartosci propercisow do bazy danych SAP
					Properties connectProperties = new Properties();
					connectProperties.setProperty(DestinationDataProvider.JCO_ASHOST, hostName);
					connectProperties.setProperty(DestinationDataProvider.JCO_SYSNR,  sysNr);
					connectProperties.setProperty(DestinationDataProvider.JCO_CLIENT, client);
					connectProperties.setProperty(DestinationDataProvider.JCO_USER,   user);			
					connectProperties.setProperty(DestinationDataProvider.JCO_PASSWD, password);
					connectProperties.setProperty(DestinationDataProvider.JCO_LANG,   language);
		

			return connectProperties;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Pobiera parametry importowe funkcji dla zadanych parametrów z systemu SAP
	 * 
	 * @param destName
	 *            - nazwa destynacji
	 * @param funcName
	 *            - nazwa funkcji rfc
	 * @return
	 * @throws JCoException
	 */
	public static HashMap<String, String> getBAPIFunctionParamsWithDestinationDataProvider(Properties connectProperties,
			String destName, String funcName) throws Exception, JCoException, IllegalStateException {
		// Returns import parameter names mapped to their JCo type names. Entries with an empty
		// name or type are skipped. This method uses the destName argument, not the configured
		// destination name.
		log.trace("************ getBAPIFunctionParamsWithDestinationDataProvider(connectProperties, destName=" + destName + ", funcName="
				+ funcName + ") ************");
		HashMap<String, String> functionParams = new HashMap<String, String>();
		String name, type;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList parametersList = null;
		JCoFieldIterator fieldIterator = null;
		JCoField field = null;

		try {
			// Sprawdzic, czy instancja dostawcy, przechowuj¹ca dane destynacji
			// jest dostepna
			if (destinationDataProvider == null) {
				// stworzenie instancji oraz rejestracja obiektu dostawcy danych
				registrDestinationDataProvider();
			}
			// przegranie do dostawcy aktualnych parametrów po³¹czenia
			// mo¿liwoœæ wywo³ywania metod z zainterfejsowanger instancji
			myProvider = destinationDataProvider;
			// zmiana wartosci propercisow do bazy danych SAP
			myProvider.changeProperties(destName, connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			dest = executeCalls(destName);
			// pobranie funkcji rfc o zadanej nazwie
			log.info("Pobieranie funkcji " + funcName);
			function = getJCoFunction(dest, funcName);
			// pobranie listy parametrów importowych
			log.info("Pobieranie parametrow funkcji " + funcName);
			parametersList = function.getImportParameterList();
			if (parametersList != null) {
				fieldIterator = parametersList.getFieldIterator();
				while (fieldIterator.hasNextField()) {
					field = fieldIterator.nextField();
					if (field != null) {
						name = field.getName();
						type = field.getTypeAsString();
						if (!Tools.isNullOrEmpty(name) && !Tools.isNullOrEmpty(type)) {
							functionParams.put(name, type);
						}
					}
				}
			}
			return functionParams;
		} catch (JCoException e) {
			throw e;
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			throw providerAlreadyRegisteredException;
		} catch (Exception e) {
			throw e;
		}
	}

	/*
	 * Pobiera wszystkie parametry importowe/eksportowe funkcji dla zadanych parametrów z systemu SAP
	 */
	public static HashMap<String, String> getBAPIFunctionExportsWithDestinationDataProvider(Properties connectProperties, String funcName) throws IllegalStateException, JCoException, Exception {
		return getBAPIFunctionWithDestinationDataProvider(connectProperties, funcName, true);
	}

	public static HashMap<String, String> getBAPIFunctionImportWithDestinationDataProvider(Properties connectProperties, String funcName) throws IllegalStateException, JCoException, Exception {
		return getBAPIFunctionWithDestinationDataProvider(connectProperties, funcName, false);
	}

	/**
	 * The flag selects export parameters (true) or import parameters (false). The result maps name
	 * to type.
	 */
	public static HashMap<String, String> getBAPIFunctionWithDestinationDataProvider(Properties connectProperties, String funcName, boolean getExportParams) throws Exception, JCoException, IllegalStateException {

		log.trace("************ getBAPIFunctionExportsWithDestinationDataProvider(connectProperties, funcName=" + funcName + ") ************");
		HashMap<String, String> functionParams = new HashMap<String, String>();
		String name, type;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList parametersList = null;
		JCoFieldIterator fieldIterator = null;
		JCoField field = null;

		try {
			// Sprawdzic, czy instancja dostawcy, przechowuj¹ca dane destynacji
			// jest dostepna
			if (destinationDataProvider == null) {
				// stworzenie instancji oraz rejestracja obiektu dostawcy danych
				registrDestinationDataProvider();
			}
			// przegranie do dostawcy aktualnych parametrów po³¹czenia
			// mo¿liwoœæ wywo³ywania metod z zainterfejsowanger instancji
			myProvider = destinationDataProvider;
			// zmiana wartosci propercisow do bazy danych SAP
			myProvider.changeProperties(getDestName(), connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			dest = executeCalls(getDestName());
			// pobranie funkcji rfc o zadanej nazwie
			log.info("Pobieranie funkcji " + funcName);
			function = getJCoFunction(dest, funcName);
			// pobranie listy parametrów eksportowych lub importowych
			log.info("Pobieranie parametrow funkcji " + funcName);

			if(getExportParams){
				parametersList = function.getExportParameterList();
			}else{
				parametersList = function.getImportParameterList();
			}

			if (parametersList != null) {
				fieldIterator = parametersList.getFieldIterator();
				while (fieldIterator.hasNextField()) {
					field = fieldIterator.nextField();
					if (field != null) {
						name = field.getName();
						type = field.getTypeAsString();
						if (!Tools.isNullOrEmpty(name) && !Tools.isNullOrEmpty(type)) {
							functionParams.put(name, type);
						}
					}
				}
			}
			return functionParams;
		} catch (JCoException e) {
			throw e;
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			throw providerAlreadyRegisteredException;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Pobiera strukturê z listy importowanych parametrów funkcji
	 * 
	 * @param connectProperties
	 *            - parametry po³¹czenia
	 * @param funcName
	 *            - nazwa funkcji rfc
	 * @param structName
	 *            - nazwa struktury
	 * @return
	 * @throws JCoException
	 */
	public static JCoStructure getBAPIFunctionImportStructureWithDestinationDataProvider(Properties connectProperties, String funcName, String structName)
			throws Exception, JCoException, IllegalStateException {
		log.trace("************ getBAPIFunctionImportStructureWithDestinationDataProvider(connectProperties, funcName=" + funcName + ", structName=" + structName
				+ ") ************");
		JCoStructure structure = null;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList parametersList = null;

		try {
			// Sprawdzic, czy instancja dostawcy, przechowuj¹ca dane destynacji
			// jest dostepna
			if (destinationDataProvider == null) {
				// stworzenie instancji oraz rejestracja obiektu dostawcy danych
				registrDestinationDataProvider();
			}
			// przegranie do dostawcy aktualnych parametrów po³¹czenia
			// mo¿liwoœæ wywo³ywania metod z zainterfejsowanger instancji
			myProvider = destinationDataProvider;
			// zmiana wartosci propercisow do bazy danych SAP
			myProvider.changeProperties(getDestName(), connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			dest = executeCalls(getDestName());
			// pobranie funkcji rfc o zadanej nazwie
			log.info("Pobieranie funkcji " + funcName);
			function = getJCoFunction(dest, funcName);
			// pobranie listy parametrów importowych
			log.info("Pobieranie parametrow funkcji " + funcName);
			parametersList = function.getImportParameterList();
			// pobierz strukturê o podanej nazwie z listy importowych
			// parametrów funkcji
			log.info("Pobieranie struktury " + structName);
			// This is the structure from function metadata, obtained without executing the
			// function.
			structure = parametersList.getStructure(structName);
			return structure;
		} catch (JCoException e) {
			throw e;
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			throw providerAlreadyRegisteredException;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Pobiera strukturê z listy eksportowanych parametrów funkcji
	 * 
	 * @param connectProperties
	 *            - parametry po³¹czenia
	 * @param funcName
	 *            - nazwa funkcji rfc
	 * @param structName
	 *            - nazwa struktury
	 * @return
	 * @throws JCoException
	 */
	public static JCoStructure getBAPIFunctionExportStructureWithDestinationDataProvider(Properties connectProperties, String funcName, String structName)
			throws Exception, JCoException, IllegalStateException {
		log.trace("************ getBAPIFunctionExportStructureWithDestinationDataProvider(connectProperties, funcName=" + funcName + ", structName=" + structName
				+ ") ************");
		JCoStructure structure = null;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList parametersList = null;

		try {
			// Sprawdzic, czy instancja dostawcy, przechowuj¹ca dane destynacji
			// jest dostepna
			if (destinationDataProvider == null) {
				// stworzenie instancji oraz rejestracja obiektu dostawcy danych
				registrDestinationDataProvider();
			}
			// przegranie do dostawcy aktualnych parametrów po³¹czenia
			// mo¿liwoœæ wywo³ywania metod z zainterfejsowanger instancji
			myProvider = destinationDataProvider;
			// zmiana wartosci propercisow do bazy danych SAP
			myProvider.changeProperties(getDestName(), connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			dest = executeCalls(getDestName());
			// pobranie funkcji rfc o zadanej nazwie
			log.info("Pobieranie funkcji " + funcName);
			function = getJCoFunction(dest, funcName);
			// pobranie listy parametrów eksportowych
			log.info("Pobieranie parametrow funkcji " + funcName);
			parametersList = function.getExportParameterList();
			// pobierz strukturê o podanej nazwie z listy eksportowych
			// parametrów funkcji
			log.info("Pobieranie struktury " + structName);
			structure = parametersList.getStructure(structName);
			return structure;
		} catch (JCoException e) {
			throw e;
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			throw providerAlreadyRegisteredException;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Pobieranie nazw tablic, które zwraca zadana funkcja
	 * 
	 * @param destName
	 *            - nazwa destynacji
	 * @param funcName
	 *            - nazwa funkcji rfc
	 * @return
	 * @throws JCoException
	 */
	public static List<String> getBAPIFunctionTablesNamesWithDestinationDataProvider(Properties connectProperties, String destName, String funcName)
			throws Exception, JCoException, IllegalStateException {
		log.trace("************ getBAPIFunctionTablesNamesWithDestinationDataProvider(connectProperties, destName=" + destName + ", funcName=" + funcName
				+ ") ************");
		List<String> funcTablesNames = new ArrayList<String>();
		String funcTableName;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList results = null;
		JCoFieldIterator tablesIter = null;
		JCoField table = null;

		try {
			// Sprawdzic, czy instancja dostawcy, przechowuj¹ca dane destynacji
			// jest dostepna
			if (destinationDataProvider == null) {
				// stworzenie instancji oraz rejestracja obiektu dostawcy danych
				registrDestinationDataProvider();
			}
			// przegranie do dostawcy aktualnych parametrów po³¹czenia
			// mo¿liwoœæ wywo³ywania metod z zainterfejsowanger instancji
			myProvider = destinationDataProvider;
			// zmiana wartosci propercisow do bazy danych SAP
			myProvider.changeProperties(destName, connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			dest = executeCalls(destName);
			// pobranie funkcji rfc o zadanej nazwie
			log.info("Pobieranie funkcji " + funcName);
			function = getJCoFunction(dest, funcName);
			// pobranie wylistowanych nazw tablic z wywolania danej funkcji
			log.info("Pobieranie nazw tabel dla wynikow funkcji " + funcName);
			// Lists the table parameter names from function metadata, without executing the
			// function.
			results = function.getTableParameterList();
			if (results != null) {
				tablesIter = results.getFieldIterator();
				while (tablesIter.hasNextField()) {
					table = tablesIter.nextField();
					if (table != null) {
						funcTableName = table.getName();
						log.debug("funcTableName: " + funcTableName);
						if (!Tools.isNullOrEmpty(funcTableName)) {
							funcTablesNames.add(funcTableName);
						}
					}
				}
			}
			return funcTablesNames;
		} catch (JCoException e) {
			throw e;
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			throw providerAlreadyRegisteredException;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Pobiera listê nazw kolumn dla zadanej tablicy wyjœciowej danej funkcji
	 * 
	 * @param destName
	 *            - nazwa destynacji
	 * @param funcName
	 *            - nazwa funkcji rfc
	 * @param tableName
	 *            - nazwa tablicy
	 * @return
	 * @throws JCoException
	 */
	public static List<String> getBAPITableColumnNamesWithDestinationDataProvider(Properties connectProperties, String destName, String funcName, String tableName)
			throws Exception, JCoException, IllegalStateException {
		log.trace("************ getBAPITableColumnNamesWithDestinationDataProvider(connectProperties, destName=" + destName + ", funcName=" + funcName
				+ ", tableName=" + tableName + ") ************");
		List<String> columnNames = new ArrayList<String>();
		String columnName;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList results = null;
		JCoTable table = null;
		JCoFieldIterator columnIter = null;
		JCoField column = null;

		try {
			// Sprawdzic, czy instancja dostawcy, przechowuj¹ca dane destynacji
			// jest dostepna
			if (destinationDataProvider == null) {
				// stworzenie instancji oraz rejestracja obiektu dostawcy danych
				registrDestinationDataProvider();
			}
			// przegranie do dostawcy aktualnych parametrów po³¹czenia
			// mo¿liwoœæ wywo³ywania metod z zainterfejsowanger instancji
			myProvider = destinationDataProvider;
			// zmiana wartosci propercisow do bazy danych SAP
			myProvider.changeProperties(destName, connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			dest = executeCalls(destName);
			// ustawienie comitowania transakcji
	    	JCoContext.begin(dest);
	    	// pobranie funkcji rfc o zadanej nazwie
			log.info("Pobieranie funkcji " + funcName);
			function = getJCoFunction(dest, funcName);

			// wykonanie funkcji
			log.info("Wykonanie funkcji " + funcName);
			function.execute(dest);
			// komitowanie transakcji
			commitTransaction(dest);

			// pobranie wylistowanych nazw tablic z wywolania danej funkcji
			log.info("Pobieranie nazw tabel dla wynikow funkcji " + funcName);
			results = function.getTableParameterList();
			if (results != null) {
				results = function.getTableParameterList();
				// pobierz tablicê z listy wyœciowej tablic
				log.info("Pobieranie tablicy " + tableName);
				table = results.getTable(tableName);
				// pobierz listê nazw kolumn tablicy
				log.info("Pobieranie nazw kolumn tablicy " + tableName);
				columnIter = table.getFieldIterator();
				while (columnIter.hasNextField()) {
					column = columnIter.nextField();
					if (column != null) {
						columnName = column.getName();
						if (!Tools.isNullOrEmpty(columnName)) {
							columnNames.add(columnName);
						}
					}
				}
			}
			return columnNames;
		} catch (JCoException e) {
			try {
				if (dest != null) {
					rollbackTransaction(dest);
				}
			} catch (JCoException e1) {
				throw e1;
			}
			throw e;
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			throw providerAlreadyRegisteredException;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (dest != null) {
					JCoContext.end(dest);
				}
			} catch (JCoException e1) {
				throw e1;
			}
		}
	}

	/**
	 * Wywo³uje zadana funkcjê z parametrami wejœciowymi i tabelarycznymi
	 * (opcjonalnie), pobiera wyniki wykonania danej funkcji i zwraca je jako
	 * tablicê, która nastêpnie zostaje zwrócona przez metodê jako obiekt klasy
	 * String
	 * 
	 * @param destName
	 *            - nazwa destynacji
	 * @param funcName
	 *            - nazwa funkcji rfc
	 * @param tableName
	 *            - nazwa tablicy wynikowej
	 * @param importParameters
	 *            - parametry importowe funkcji
	 * @param tableParameters
	 *            - parametry tabelaryczne funkcji
	 * @return
	 * @throws JCoException
	 */
	public static String showBAPITableWithDestinationDataProvider(Properties connectProperties, String destName, String funcName, String tableName,
			HashMap<String, Object> importParameters, HashMap<String, Object> tableParameters) throws Exception, JCoException, IllegalStateException {
		log.trace("************ showBAPITableWithDestinationDataProvider(connectProperties, destName=" + destName + ", funcName=" + funcName + ", tableName="
				+ tableName + ", importParameters, tableParameters) ************");
		String tableContent = "";
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList importParametersList = null;
		JCoParameterList tableParametersList = null;
		JCoParameterList results = null;
		JCoTable table = null;
		String paramName;
		Object paramValue;

		try {
			// Sprawdzic, czy instancja dostawcy, przechowuj¹ca dane destynacji
			// jest dostepna
			if (destinationDataProvider == null) {
				// stworzenie instancji oraz rejestracja obiektu dostawcy danych
				registrDestinationDataProvider();
			}
			// przegranie do dostawcy aktualnych parametrów po³¹czenia
			// mo¿liwoœæ wywo³ywania metod z zainterfejsowanger instancji
			myProvider = destinationDataProvider;
			// zmiana wartosci propercisow do bazy danych SAP
			myProvider.changeProperties(destName, connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			dest = executeCalls(destName);
			// ustawienie comitowania transakcji
	    	JCoContext.begin(dest);
	    	// pobranie funkcji rfc o zadanej nazwie
			log.info("Pobieranie funkcji " + funcName);
			function = getJCoFunction(dest, funcName);
			if ((importParameters != null) && (importParameters.size() > 0)) {
				// pobranie listy parametrów importowych
				log.info("Pobieranie parametrow funkcji " + funcName);
				importParametersList = function.getImportParameterList();
				// ustaw parametry importowe dla funkcji
				log.info("Uzupelnianie parametrow funkcji " + funcName);
				Iterator<String> paramsIter = importParameters.keySet().iterator();
				while (paramsIter.hasNext()) {
					paramName = paramsIter.next();
					paramValue = importParameters.get(paramName);
					importParametersList.setValue(paramName, paramValue);
				}
			}
			if ((tableParameters != null) && (tableParameters.size() > 0)) {
				// pobranie listy parametrów tabelarycznych
				log.info("Pobieranie parametrow tabelarycznych funkcji " + funcName);
				tableParametersList = function.getTableParameterList();
				// ustaw parametry tabelaryczne dla funkcji
				log.info("Uzupelnianie parametrow tabelarycznych funkcji " + funcName);
				Iterator<String> paramsIter = tableParameters.keySet().iterator();
				while (paramsIter.hasNext()) {
					paramName = paramsIter.next();
					paramValue = tableParameters.get(paramName);
					tableParametersList.setValue(paramName, paramValue);
				}
			}
			// wykonanie funkcji
			log.info("Wykonanie funkcji " + funcName);
			// Execution and commit both happen before the result table is read, inside one
			// context.
			function.execute(dest);
			// komitowanie transakcji
			commitTransaction(dest);

			results = function.getTableParameterList();
			// pobierz tablicê z listy wyœciowej tablic
			log.info("Pobieranie tablicy " + tableName);
			table = results.getTable(tableName);
			// tekstowa postac tablicy
			tableContent = table.toString();

			return tableContent;
		} catch (JCoException e) {
			try {
				if (dest != null) {
					rollbackTransaction(dest);
				}
			} catch (JCoException e1) {
				throw e1;
			}
			throw e;
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			throw providerAlreadyRegisteredException;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (dest != null) {
					JCoContext.end(dest);
				}
			} catch (JCoException e1) {
				throw e1;
			}
		}
	}

	/**
	 * Pobiera wskazan¹ tablicê wyjœciow¹ danej funkcji
	 * 
	 * @param destName
	 *            - nazwa destynacji
	 * @param funcName
	 *            - nazwa funkcji rfc
	 * @param tableName
	 *            - nazwa tabeli
	 * @return
	 * @throws JCoException
	 */
	public static JCoTable getBAPITableParamWithDestinationDataProvider(Properties connectProperties, String destName, String funcName, String tableName)
			throws Exception, JCoException, IllegalStateException {
		log.trace("************ getBAPITableParamWithDestinationDataProvider(connectProperties, destName=" + destName + ", funcName=" + funcName + ", tableName="
				+ tableName + ") ************");
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList results = null;
		JCoTable table = null;

		try {
			// Sprawdzic, czy instancja dostawcy, przechowuj¹ca dane destynacji
			// jest dostepna
			if (destinationDataProvider == null) {
				// stworzenie instancji oraz rejestracja obiektu dostawcy danych
				registrDestinationDataProvider();
			}
			// przegranie do dostawcy aktualnych parametrów po³¹czenia
			// mo¿liwoœæ wywo³ywania metod z zainterfejsowanger instancji
			myProvider = destinationDataProvider;
			// zmiana wartosci propercisow do bazy danych SAP
			myProvider.changeProperties(destName, connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			dest = executeCalls(destName);
			// pobranie funkcji rfc o zadanej nazwie
			log.info("Pobieranie funkcji " + funcName);
			function = getJCoFunction(dest, funcName);
			// The function is not executed, so the table holds only its structure and no result
			// rows.
			results = function.getTableParameterList();
			// pobierz tablicê z listy wyœciowej tablic
			log.info("Pobieranie tablicy " + tableName);
			table = results.getTable(tableName);

			return table;
		} catch (JCoException e) {
			throw e;
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			throw providerAlreadyRegisteredException;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Wywo³uje metodê RFC u dostawcy destynacji w ramach transakcji.
	 * 
	 * @param connectProperties
	 *            - parametry po³¹czenia
	 * @param funcName
	 *            - nazwa funkcji rfc
	 * @param resultType
	 *            - oczekiwany typ wyjœcia: z tabeli/pola
	 * @param tableName
	 *            - nazwa tablicy wyjœciowej/zwracanej
	 * @param importParameters
	 *            - parametry importowe funkcji - pola
	 * @param tableParameters
	 *            - parametry importowe funkcji - tablice
	 * @param whatToGet
	 *            - co nas interesuje z wyjœciowej tablicy/pola
	 * @return
	 * @throws JCoException
	 */
	public static List<HashMap<String, Object>> useBAPIWithDestinationDataProvider(Properties connectProperties, String funcName, String resultType, String tableName,
			HashMap<String, Object> importParameters, HashMap<String, Object> tableParameters, List<String> whatToGet) throws Exception, JCoException,
			IllegalStateException {
		// Runs any RFC with the given import and table parameters inside one context and commits
		// it. Depending on resultType it returns the rows of tableName ("TABLE") or the export
		// fields ("FIELDS"), case-insensitively. Any other non-null resultType throws, and null
		// returns an empty list.
		log.trace("************ useBAPIWithDestinationDataProvider(connectProperties, funcName=" + funcName + ", resultType=" + resultType + ", tableName="
				+ tableName + ", importParameters, tableParameters, whatToGet) ************");
		long startTime = new Date().getTime();
		List<HashMap<String, Object>> resultsList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> oneResult = null;
		Object resultValue;
		MyDestinationDataProvider myProvider = null;
		JCoDestination dest = null;
		JCoFunction function = null;
		JCoParameterList importParametersList = null;
		JCoParameterList tableParametersList = null;
		JCoParameterList results = null;
		JCoTable table = null;
		String paramName;
		Object paramValue;
		JCoFieldIterator iterator = null;
		JCoField field = null;
		// RETURNTABLE is replaced for every call, so it only ever holds the RETURN rows of this
		// call.
		RETURNTABLE = new ArrayList<HashMap<String, Object>>();

		try {
			// Sprawdzic, czy instancja dostawcy, przechowuj¹ca dane destynacji
			// jest dostepna
			if (destinationDataProvider == null) {
				// stworzenie instancji oraz rejestracja obiektu dostawcy danych
				registrDestinationDataProvider();
			}
			// przegranie do dostawcy aktualnych parametrów po³¹czenia
			// mo¿liwoœæ wywo³ywania metod z zainterfejsowanger instancji
			myProvider = destinationDataProvider;
			// zmiana wartosci propercisow do bazy danych SAP
			myProvider.changeProperties(getDestName(), connectProperties);
			// tworzenie gniazda dla tranzakcji w systemie zdalnym
			dest = executeCalls(getDestName());
			// ustawienie comitowania transakcji
			JCoContext.begin(dest);


			// pobranie funkcji rfc o zadanej nazwie
			log.info("Pobieranie funkcji " + funcName);
			function = getJCoFunction(dest, funcName);
			if ((importParameters != null) && (importParameters.size() > 0)) {
				// pobranie listy parametrów importowych
				log.info("Pobieranie parametrow funkcji " + funcName);
				importParametersList = function.getImportParameterList();
				// ustaw parametry importowe dla funkcji
				log.info("Uzupelnianie parametrow funkcji " + funcName);
				Iterator<String> paramsIter = importParameters.keySet().iterator();
				while (paramsIter.hasNext()) {
					paramName = paramsIter.next();
					paramValue = importParameters.get(paramName);
					log.debug("paramName=" + paramName + " paramValue=" + paramValue);
					importParametersList.setValue(paramName, paramValue);
				}
			}
			if ((tableParameters != null) && (tableParameters.size() > 0)) {
				// pobranie listy parametrów tabelarycznych
				log.info("Pobieranie parametrow tabelarycznych funkcji " + funcName);
				tableParametersList = function.getTableParameterList();
				// ustaw parametry tabelaryczne dla funkcji
				log.info("Uzupelnianie parametrow tabelarycznych funkcji " + funcName);
				Iterator<String> paramsIter = tableParameters.keySet().iterator();
				while (paramsIter.hasNext()) {
					paramName = paramsIter.next();
					paramValue = tableParameters.get(paramName);
					log.debug("paramName=" + paramName + " paramValue=" + paramValue);
					tableParametersList.setValue(paramName, paramValue);
				}
			}

			// wykonanie funkcji
			log.info("Wykonanie funkcji " + funcName);
			function.execute(dest);
			// komitowanie transakcji
			commitTransaction(dest);
			// pobierz zawartoœæ tabeli parametrów RETURN i odœwierz stan
			// tabeli
			// RETURNTABLE
			setReturnTable(function, funcName);

			log.info("Pobieranie wynikow wykonania funkcji " + funcName);
			// pobranie tablicy zwrotnej z podanego rezultatu dzialania danej
			// funkcji
			if ((resultType != null) && (resultType.equalsIgnoreCase("TABLE"))) {
				// wyciagnij tablice wynikow z funckji
				results = function.getTableParameterList();
				// pobierz tablicê z listy wyœciowej tablic
				log.info("Pobieranie tablicy " + tableName);
				table = results.getTable(tableName);
				// przeiteruj po wszystkich wierszach wyników zwróconych przez
				// funckje
				// i odczytaj interesuj¹ce nas wartoœci z tabeli zwrotnej
				table.firstRow();
				log.info("Pobieranie kolejnych rekordow tablicy " + tableName);
				for (int i = 0; i < table.getNumRows(); i++) {
					try {
						table.setRow(i);
						oneResult = new HashMap<String, Object>();
						// mo¿liwoœæ wskazania wartoœci z tabelli jakie chcemy
						if ((whatToGet != null) && (whatToGet.size() > 0)) {
							for (String resultName : whatToGet) {
								resultValue = table.getValue(resultName);
								oneResult.put(resultName, resultValue);
							}
						} else {
							iterator = table.getFieldIterator();
							while (iterator.hasNextField()) {
								field = iterator.nextField();
								if (field != null) {
									final String fieldName = field.getName();
									final Object fieldValue = table.getValue(fieldName);
									oneResult.put(fieldName, fieldValue);
								}
							}
						}

						resultsList.add(oneResult);
					} catch (Exception e) {
						log.error(e.getMessage());
					}
				}
			} else if ((resultType != null) && (resultType.equalsIgnoreCase("FIELDS"))) {
				// pobranie pola z podanego rezultatu dzialania danej funkcji
				// wyciagnij wartoœci eksortowe z funckji
				results = function.getExportParameterList();
				// odczytaj interesuj¹ce nas wartoœci z listy eksportowych
				// parametrów
				oneResult = new HashMap<String, Object>();
				// mo¿liwoœæ wskazania wartoœci z pól jakie chcemy
				if ((whatToGet != null) && (whatToGet.size() > 0)) {
					for (String resultName : whatToGet) {
						resultValue = results.getValue(resultName);
						oneResult.put(resultName, resultValue);
					}
				} else {
					iterator = results.getFieldIterator();
					while (iterator.hasNextField()) {
						field = iterator.nextField();
						if (field != null) {
							final String fieldName = field.getName();
							final Object fieldValue = field.getValue();
							oneResult.put(fieldName, fieldValue);
						}
					}
				}
				resultsList.add(oneResult);
			} else if (resultType != null) {
				throw new Exception("Nieznany oczekiwany typ rezultatu wykonania funkcji " + funcName);
			} else {
				log.info("Nie zdefiniowano typu rezultatu do pobrania");
			}
			long stopTime = new Date().getTime();
			log.info("Wykonywanie funkcji " + funcName + " zakonczone. Czas trwania: " + RFCExecutionDuration(stopTime - startTime));
			return resultsList;
		} catch (JCoException e) {
			setReturnTable(function, funcName);
			// On a JCo failure the work is rolled back in the same session. The finally block
			// always ends the context afterwards.
			try {
				if (dest != null) {
					rollbackTransaction(dest);
				}
			} catch (JCoException e1) {
				throw e1;
			}
			throw e;
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			setReturnTable(function, funcName);
			throw providerAlreadyRegisteredException;
		} catch (Exception e) {
			setReturnTable(function, funcName);
			throw e;
		} finally {
			try {
				if (dest != null) {
					JCoContext.end(dest);
				}
			} catch (JCoException e1) {
				throw e1;
			}
		}
	}


}
