/*
 * Writes purchase-requisition and invoice data into tables of a separate database reached through
 * the "MiddlewareResource" configuration, updates order status there, and runs paged searches
 * against it. A single session factory is kept in the shared SessionFactoryHolder and built lazily
 * by whichever public method first asks for an executor. Each export inserts one header row and
 * then one row per position. Per-position fields arrive as semicolon-separated strings that are
 * split into parallel arrays and read by the same index. Every statement's schema comes from a
 * country symbol passed through schemaName, and insert column lists are built from the bound
 * parameter names.
 */
package com.valdador.client.util.extension.integrations;

import com.valdador.cuf.database.config.DatabaseConfig;
import com.valdador.cuf.hibernate.HibernateQueryExecutor;
import com.valdador.cuf.hibernate.SessionFactoryBuilder;
import com.valdador.cuf.hibernate.SessionFactoryHolder;
import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Holds no instance state. Every member is static, and the only shared state is the factory
 * registered in SessionFactoryHolder.
 */
public class MiddlewareManager {

	public static Logger log = Logger.getLogger(MiddlewareManager.class);

	/**
	 * Registers the factory under "MiddlewareSessionFactory", and the getters check for that exact
	 * key. The getters synchronize their check and the call here, so two first calls at the same
	 * time build only one factory.
	 */
	public static void initMiddlewareSessionFactory() {
		// The database settings are looked up under the resource name "MiddlewareResource".
		// Building the factory from them is the costly step, which is why it happens only once.
		DatabaseConfig dbConfig = new CustomMSSqlConfig("MiddlewareResource");
		SessionFactory sf = SessionFactoryBuilder.buildSessionFactory(dbConfig);

		SessionFactoryHolder.getInstance().add("MiddlewareSessionFactory", sf);
	}

	/**
	 * Returns the session that the factory's current-session context binds, not a newly opened
	 * one. The caller therefore gets whatever session that context holds for the current unit of
	 * work.
	 */
	public static Session getMiddlewareSession() {
		// Only the contains-check and the build are locked. The lookup below runs outside the
		// lock, which is fine because the factory is already registered by the time the block
		// exits.
		synchronized (MiddlewareManager.class) {
			if (!SessionFactoryHolder.getInstance().contains("MiddlewareSessionFactory")) {
				initMiddlewareSessionFactory();
			}
		}
		SessionFactory sf = SessionFactoryHolder.getInstance().get("MiddlewareSessionFactory");
		HibernateQueryExecutor queryExecutor = new HibernateQueryExecutor();
		queryExecutor.setSessionFactory(sf);

		return sf.getCurrentSession();
	}

	/**
	 * Makes a new executor on each call. All executors share the one registered factory, so calls
	 * are cheap once that factory exists.
	 */
	public static HibernateQueryExecutor getMiddlewareQueryExecutor() {
		synchronized (MiddlewareManager.class) {
			if (!SessionFactoryHolder.getInstance().contains("MiddlewareSessionFactory")) {
				initMiddlewareSessionFactory();
			}
		}
		SessionFactory sf = SessionFactoryHolder.getInstance().get("MiddlewareSessionFactory");
		HibernateQueryExecutor queryExecutor = new HibernateQueryExecutor();
		queryExecutor.setSessionFactory(sf);

		return queryExecutor;
	}
    
    /**
     * Runs the builder's query and count query as one paged select, passing startItem and limit
     * straight to the executor. Any exception is logged and swallowed, so the caller then gets the
     * empty CountedResult created on the first line and cannot tell a failure from a search with
     * no matches.
     */
    public static CountedResult<Map<String, Object>> getIfsQueryResults(SQLBuilder builder, int startItem, int limit) {
    	CountedResult<Map<String, Object>> results = new CountedResult<Map<String, Object>>();
    	try {
    		HibernateQueryExecutor middlewareExecutor = getMiddlewareQueryExecutor();

        	SelectQuery selectData = new SelectQuery(builder.getQuery());
        	log.debug("builder.getCountQuery(): " + builder.getCountQuery());
        	selectData.setCountQuery(builder.getCountQuery());
        	Set<String> params = builder.getParameters().keySet();
        	for(String key : params) {
        		// Every builder parameter is bound with type STRING, whatever the Java type of its
        		// value.
        		selectData.addParameter(new ParamValue(key, builder.getParameters().get(key), SqlTypes.STRING));
        	}
        	results = middlewareExecutor.list(selectData,startItem,limit);
    	} catch (Exception e) {
    		log.error(e.getMessage(), e);
    	}
    	
    	return results;
    }
    
    /**
     * Expects every key read below to be present in dataMap, spelled exactly as written. A missing
     * key fails with a NullPointerException on toString or indexOf. "rate_pr" and
     * "total_net_value" must hold Double values for the casts to succeed. The header is inserted
     * before any rows, so a failure while building the rows leaves the header insert already
     * executed.
     */
    public static void exportPRDataToMiddleware(Map<String, Object> dataMap) throws ParseException {
    	log.debug("Przeslanie danych naglowkowych do Middleware");
		// SimpleDateFormat is lenient by default, so out-of-range parts roll over; for example
		// "2021-13-05" parses as 5 January 2022. A string that does not match yyyy-MM-dd at all
		// throws ParseException out of this method.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String countrySymbol = dataMap.get("country_symbol").toString();
		
		HibernateQueryExecutor middlewareExecutor = getMiddlewareQueryExecutor();
		
		// Every double quote is stripped from the HTTPLink property, so a configured value like
		// "X" becomes X. Then "/ShowProcessHistory.do?ProcessId=" and the process id are appended
		// through the @processid@ placeholder.
		String plusworkflowUrl = Shark.getInstance().getProperties().getProperty("HTTPLink").replaceAll("[\"]", "");
		plusworkflowUrl += "/ShowProcessHistory.do?ProcessId=@processid@";
		plusworkflowUrl = plusworkflowUrl.replace("@processid@", dataMap.get("ProccessId").toString());
		
		// Only the text after the first slash is kept. "DOM/user1" becomes "user1", and "a/b/c"
		// becomes "b/c".
		String procurementLogin = (String) dataMap.get("local_procurement");
		if (procurementLogin.indexOf("/") != -1) {
			log.debug("Usuwamy domene z loginu procurementa: " + procurementLogin);
			procurementLogin = procurementLogin.substring(procurementLogin.indexOf("/") + 1);
			log.debug("Login po usunieciu domeny: " + procurementLogin);
		}
		
		DMLQuery query = new DMLQuery();
		List<ParamValue> params = new ArrayList<ParamValue>();
		// Each parameter name must equal a column of pr_export_header, because the insert
		// statement is built from these names. The order they are added in is the column order.
		params.add(new ParamValue("purchase_requisition_date", format.parse(
				(String) dataMap.get("purchase_requistion_dat")), SqlTypes.DATE));
		params.add(new ParamValue("purchase_requisition_no",
				dataMap.get("purchase_requsition_no"), SqlTypes.STRING));
		params.add(new ParamValue("requestor", dataMap.get("requestor"),
				SqlTypes.STRING));
		params.add(new ParamValue("purchase_requisition_name", dataMap
				.get("purchase_requisition_na"), SqlTypes.STRING));
		params.add(new ParamValue("purchase_requisition_category", dataMap
				.get("purchase_requisition_ca"), SqlTypes.STRING));
		params.add(new ParamValue("pr_type", dataMap
				.get("pr_type"), SqlTypes.STRING));
		params.add(new ParamValue("supplier_name", dataMap.get("supplier_name"),
				SqlTypes.STRING));
		params.add(new ParamValue("supplier_no", dataMap.get(
				"supplier_no"), SqlTypes.STRING));
		params.add(new ParamValue("supplier_tax_id", dataMap.get(
				"supplier_tax_id"), SqlTypes.STRING));
		params.add(new ParamValue("currency_tab", dataMap.get(
				"currency_tab"), SqlTypes.STRING));
		params.add(new ParamValue("rate_pr", ((Double) dataMap.get(
				"rate_pr")).doubleValue(), SqlTypes.DOUBLE));
		params.add(new ParamValue("total_net_value", ((Double) dataMap.get(
				"total_net_value")).doubleValue(), SqlTypes.DOUBLE));
		params.add(new ParamValue("reason_for_purchase", dataMap
				.get("reason_for_purchase"), SqlTypes.STRING));
		params.add(new ParamValue("po_header_text", dataMap
				.get("po_header_text"), SqlTypes.STRING));
		params.add(new ParamValue("processid", dataMap.get("ProccessId"),
				SqlTypes.STRING));
		params.add(new ParamValue("plusworkflow_url", plusworkflowUrl,
				SqlTypes.STRING));
		params.add(new ParamValue("procurement", procurementLogin,
				SqlTypes.STRING));
		// Every exported header starts with this status. changeOrderStatus later overwrites it by
		// process id.
		params.add(new ParamValue("status", "Order receipt",
				SqlTypes.STRING));
		
		query.setParameters(params);
		List<String> paramKeys = new ArrayList<String>();
		for (ParamValue paramValue : params) {
			paramKeys.add(paramValue.getName());
		}
		
		// column list and named placeholders are both built from the parameter names
		String headerQuery = "insert into @countrySymbol@.pr_export_header (@params@) VALUES (:@values@)";
		headerQuery = headerQuery.replace("@countrySymbol@", schemaName(countrySymbol));
		headerQuery = headerQuery.replace("@params@", StringUtils.join(paramKeys, ", "));
		// Taking names [a, b, c] as an example, the result is "(a, b, c) VALUES (:a,:b,:c)". The
		// "(:" in the template supplies the first colon, and joining with ",:" supplies the rest.
		headerQuery = headerQuery.replace("@values@", StringUtils.join(paramKeys, ",:"));
		query.setQuery(headerQuery);
		log.debug("headerQuery: " + headerQuery);
		
		// The executor returns the affected row count, which is only logged here and not checked.
		int newRow = middlewareExecutor.executeUpdate(query);
		
		log.debug("Liczba przeslanych wierszy naglowkowych: " + newRow);
		log.debug("Przeslanie danych z tabeli PR do Middleware");
		// This value is cast rather than converted with toString as in the header, so it must
		// actually be a String.
		String processId = (String) dataMap.get("ProccessId"); 
				
		// A limit of -1 keeps trailing empty strings, so "a;;" gives three elements. Blank final
		// positions still get rows, and the arrays stay aligned by index.
		String[] poLineNr = dataMap.get("po_line_number").toString().split(";", -1);
		String[] deliveryAddress = dataMap.get("delivery_address").toString().split(";", -1);
		String[] plant = dataMap.get("plant").toString().split(";", -1);
		String[] storageLocation = dataMap.get("storage_location").toString().split(";", -1);
		String[] materialIndex = dataMap.get("material_index").toString().split(";", -1);
		String[] shortMaterialText = dataMap.get("short_material_text").toString().split(";", -1);
		String[] materialGroup = dataMap.get("material_group").toString().split(";", -1);
		String[] detailedDescription = dataMap.get("detailed_description").toString().split(";", -1);
		String[] glAccount = dataMap.get("gl_account").toString().split(";", -1);
		String[] costCentre = dataMap.get("cost_centre_cc").toString().split(";", -1);
		String[] profitCenter = dataMap.get("profit_center").toString().split(";", -1);
		String[] assets = dataMap.get("assets").toString().split(";", -1);
		String[] internalOrder = dataMap.get("internal_order").toString().split(";", -1);
		String[] quantity = dataMap.get("quantity").toString().split(";", -1);
		String[] unitOfMeasurement = dataMap.get("unit_of_measurement").toString().split(";", -1);
		String[] unitOfMeasurementSym = dataMap.get("unit_of_measurement_sym").toString().split(";", -1);
		String[] unitPrice = dataMap.get("unit_price").toString().split(";", -1);
		String[] total = dataMap.get("total").toString().split(";", -1);
		String[] deliveryDate = dataMap.get("delivery_date").toString().split(";", -1);
		String[] requestedDeliveryDate = dataMap.get("requested_delivery_date").toString().split(";", -1);
		
		// The number of rows comes only from the length of the po_line_number split. Every other
		// array needs at least that many elements, or an ArrayIndexOutOfBoundsException stops the
		// loop partway through.
		for (int i = 0; i < poLineNr.length; i++) {
			// A new query is created for each row while the same parameter list is cleared and
			// refilled. The header statement has already run by this point.
			query = new DMLQuery();
			params.clear();
		
			params.add(new ParamValue("processid", processId, SqlTypes.STRING));
			// The stored line number is the 1-based position i + 1. The split text of
			// po_line_number only decides how many rows there are.
			params.add(new ParamValue("po_line_number", i + 1, SqlTypes.INTEGER));
			params.add(new ParamValue("delivery_address", deliveryAddress[i], SqlTypes.STRING));
			params.add(new ParamValue("plant", plant[i], SqlTypes.STRING));
			params.add(new ParamValue("storage_location", storageLocation[i], SqlTypes.STRING));
			params.add(new ParamValue("material_index", materialIndex[i], SqlTypes.STRING));
			params.add(new ParamValue("short_material_text", shortMaterialText[i],
					SqlTypes.STRING));
			params.add(new ParamValue("material_group", materialGroup[i], SqlTypes.STRING));
			params.add(new ParamValue("detailed_description", detailedDescription[i],
					SqlTypes.STRING));
			params.add(new ParamValue("gl_account", glAccount[i], SqlTypes.STRING));
			params.add(new ParamValue("cost_centre_cc", costCentre[i], SqlTypes.STRING));
			params.add(new ParamValue("profit_center", profitCenter[i], SqlTypes.STRING));
			params.add(new ParamValue("assets", assets[i], SqlTypes.STRING));
			params.add(new ParamValue("internal_order", internalOrder[i], SqlTypes.STRING));
			// Double.valueOf throws NumberFormatException on empty or non-numeric text, which ends
			// the loop with the earlier rows already inserted. The same holds for unit_price and
			// total.
			params.add(new ParamValue("quantity", Double.valueOf(quantity[i]), SqlTypes.DOUBLE));
			params.add(new ParamValue("unit_of_measurement", unitOfMeasurement[i],
					SqlTypes.STRING));
			params.add(new ParamValue("unit_of_measurement_sym", unitOfMeasurementSym[i],
					SqlTypes.STRING));
			params.add(new ParamValue("unit_price", Double.valueOf(unitPrice[i]),
					SqlTypes.DOUBLE));
			params.add(new ParamValue("total", Double.valueOf(total[i]), SqlTypes.DOUBLE));
			
			// A blank date is replaced with "1970-01-01" so that parse does not throw. That date
			// is then what gets stored, and the replacement is also written back into the array.
			if (deliveryDate[i].equals("")) {
				deliveryDate[i] = "1970-01-01";
			}
			
			if (requestedDeliveryDate[i].equals("")) {
				requestedDeliveryDate[i] = "1970-01-01";
			}
			
			params.add(new ParamValue("delivery_date", 
					format.parse(deliveryDate[i]), SqlTypes.DATE));
			params.add(new ParamValue("requested_delivery_date", 
					format.parse(requestedDeliveryDate[i]), SqlTypes.DATE));
			
			query.setParameters(params);
			List<String> paramKeys2 = new ArrayList<String>();
			for (ParamValue paramValue : params) {
				paramKeys2.add(paramValue.getName());
			}
			
			// Row columns must match pr_export_prtable. The statement is rebuilt on every
			// iteration from the current parameter names.
			String rowQuery = "insert into @countrySymbol@.pr_export_prtable (@params@) VALUES (:@values@)";
			rowQuery = rowQuery.replace("@countrySymbol@", schemaName(countrySymbol));
			rowQuery = rowQuery.replace("@params@", StringUtils.join(paramKeys2, ", "));
			rowQuery = rowQuery.replace("@values@", StringUtils.join(paramKeys2, ",:"));
			query.setQuery(rowQuery);
			log.debug("rowQuery: " + rowQuery);
			
			middlewareExecutor.executeUpdate(query);
		}		
    }
    
    /**
     * Updates the status and orderinfo of every pr_export_header row whose processid matches, in
     * the schema for countrySymbol. A process id that matches nothing updates zero rows, which is
     * logged and not treated as an error.
     */
    public static void changeOrderStatus(String newStatus, String orderInfo, String processId, String countrySymbol) {
    	log.debug("Przeslanie danych o statusie PO: " + newStatus + " order info: " + orderInfo);
    	HibernateQueryExecutor middlewareExecutor = getMiddlewareQueryExecutor();
			
		DMLQuery query = new DMLQuery();
		List<ParamValue> params = new ArrayList<ParamValue>();
		params.add(new ParamValue("status", newStatus,SqlTypes.STRING));
		params.add(new ParamValue("processId", processId, SqlTypes.STRING));
        params.add(new ParamValue("orderInfo", orderInfo, SqlTypes.STRING));
        
        query.setParameters(params);


		// The schema is spliced into the statement text through schemaName, while all three values
		// are bound as named parameters.
		String updateQuery = "UPDATE @countrySymbol@.pr_export_header SET status =:status, orderinfo =:orderInfo WHERE processid =:processId";
		updateQuery = updateQuery.replace("@countrySymbol@", schemaName(countrySymbol));

		query.setQuery(updateQuery);
		log.debug("updateQuery: " + updateQuery);

		int newRow = middlewareExecutor.executeUpdate(query);

		log.debug("Liczba zmodyfikowanych wierszy: " + newRow);
		
    }
    
    /**
     * Reads each value from the document index with the exact name used below. DATE, DOUBLE and
     * other typed values are passed through unconverted, so each index value must already suit the
     * declared SqlTypes. Like the PR export, this inserts one header and then the PO lines.
     */
    public static void exportInvoiceDataToMiddleware(WfDocument wfDocument, String processId, String countrySymbol) throws ParseException {
    	log.debug("Przeslanie danych naglowkowych do Middleware");
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		HibernateQueryExecutor middlewareExecutor = getMiddlewareQueryExecutor();
		
		String plusworkflowUrl = Shark.getInstance().getProperties().getProperty("HTTPLink").replaceAll("[\"]", "");
		plusworkflowUrl += "/ShowProcessHistory.do?ProcessId=@processid@";
		plusworkflowUrl = plusworkflowUrl.replace("@processid@", processId);
		
		
		DMLQuery query = new DMLQuery();
		List<ParamValue> params = new ArrayList<ParamValue>();
		// The "DATE" index is bound twice, here as date_ and again below as vatdate, so both
		// columns always get the same value.
		params.add(new ParamValue("date_", 
				wfDocument.getIndexByName("DATE").getValue(), SqlTypes.DATE));
		// Each index value is cast to String. A value of another type throws ClassCastException
		// before anything is inserted.
		params.add(new ParamValue("time_",
				(String) wfDocument.getIndexByName("TIME").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("ponum",
				(String) wfDocument.getIndexByName("PO Number").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("invnum",
				(String) wfDocument.getIndexByName("Invoice No").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("invdate", 
				wfDocument.getIndexByName("Invoice Date").getValue(), SqlTypes.DATE));
		params.add(new ParamValue("total", 
				wfDocument.getIndexByName("Gross amount").getValue(), SqlTypes.DOUBLE));
		params.add(new ParamValue("cur",
				(String) wfDocument.getIndexByName("Currency").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("credit_memo",
				(String) wfDocument.getIndexByName("CREDIT_MEMO").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("vendorname",
				(String) wfDocument.getIndexByName("VENDORNAME").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("vendnum",
				(String) wfDocument.getIndexByName("Supplier No.").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("cocode",
				(String) wfDocument.getIndexByName("Company code").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("tax_amount", 
				wfDocument.getIndexByName("TAX_AMOUNT").getValue(), SqlTypes.DOUBLE));
		params.add(new ParamValue("tax_code",
				(String) wfDocument.getIndexByName("TAX_CODE").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("auto_posting",
				(String) wfDocument.getIndexByName("AUTO_POSTING").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("del_cost",
				(String) wfDocument.getIndexByName("DEL_COST").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("source",
				(String) wfDocument.getIndexByName("SOURCE").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("account_num",
				(String) wfDocument.getIndexByName("ACCOUNT_NUM").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("scan_id",
				(String) wfDocument.getIndexByName("Barcode no").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("ef_queue",
				(String) wfDocument.getIndexByName("EF_QUEUE").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("vatdate", 
				wfDocument.getIndexByName("DATE").getValue(), SqlTypes.DATE));
		params.add(new ParamValue("plusworkflow_doc_url", plusworkflowUrl, SqlTypes.STRING));
		params.add(new ParamValue("processid", processId,SqlTypes.STRING));
		params.add(new ParamValue("tax_exch_rate", 
				wfDocument.getIndexByName("TAX_EXCH_RATE").getValue(), SqlTypes.DOUBLE));
		params.add(new ParamValue("freight_charge", 
				wfDocument.getIndexByName("Freight charge").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("reject", 
				wfDocument.getIndexByName("Reject").getValue(), SqlTypes.STRING));
		params.add(new ParamValue("credit_ref", 
				wfDocument.getIndexByName("Credit ref").getValue(), SqlTypes.STRING));
		// The payment term is bound with type DATE, so the index value must be date-compatible.
		params.add(new ParamValue("term_of_payment", 
				wfDocument.getIndexByName("Term of payment").getValue(), SqlTypes.DATE));
		
        query.setParameters(params);
		List<String> paramKeys = new ArrayList<String>();
		for(ParamValue paramValue : params){
			paramKeys.add(paramValue.getName());
		}
		
		String headerQuery = "insert into @countrySymbol@.inv_export_header (@params@) VALUES (:@values@)";
		headerQuery = headerQuery.replace("@countrySymbol@", schemaName(countrySymbol));
		headerQuery = headerQuery.replace("@params@", StringUtils.join(paramKeys, ", "));
		headerQuery = headerQuery.replace("@values@", StringUtils.join(paramKeys, ",:"));
		query.setQuery(headerQuery);
		log.debug("headerQuery: " + headerQuery);
		
		int newRow = middlewareExecutor.executeUpdate(query);
		
		log.debug("Liczba przeslanych wierszy naglowkowych: " + newRow);
		log.debug("Przeslanie danych z tabeli PR do Middleware");

		// Line rows are written only when "PO Number" is neither null nor the empty string.
		// Otherwise only the header is exported and the skip is logged.
		if(!(wfDocument.getIndexByName("PO Number").getValue() == null
            || wfDocument.getIndexByName("PO Number").getValue().equals(""))){
			// The same "PO Number" value that filled the header's ponum is split here, giving one
			// PO number per line position.
			String[] poline = wfDocument.getIndexByName("PO Number").getValue().toString().split(";", -1);
			String[] linepo = wfDocument.getIndexByName("PO Line Item").getValue().toString().split(";", -1);
			String[] material = wfDocument.getIndexByName("PO Material number").getValue().toString().split(";", -1);
			String[] qty = wfDocument.getIndexByName("PO Quantity").getValue().toString().split(";", -1);
			String[] uom = wfDocument.getIndexByName("PO unit").getValue().toString().split(";", -1);
			String[] amount = wfDocument.getIndexByName("PO Net amount").getValue().toString().split(";", -1);
			String[] unitprice = wfDocument.getIndexByName("PO unit price").getValue().toString().split(";", -1);
			String[] lineTaxCode = wfDocument.getIndexByName("PO VAT code").getValue().toString().split(";", -1);
			String[] delivery = wfDocument.getIndexByName("PO delivery").getValue().toString().split(";", -1);
			String[] itemdescription = wfDocument.getIndexByName("PO Detailed line description").getValue().toString()
					.split(";", -1);
			
			// Unlike the PR export, the row count comes from the "PO Line Item" split. Every other
			// split array must have at least that many elements.
			for(int i = 0; i < linepo.length ; i++) {
				query = new DMLQuery();
				params.clear();
				
				// The stored line number is parsed from the value itself, and empty or non-numeric
				// text becomes 0 instead of throwing.
				params.add(new ParamValue("linepo", 
						strToInt(linepo[i]), SqlTypes.INTEGER));
				params.add(new ParamValue("poline", 
						poline[i], SqlTypes.STRING));
				params.add(new ParamValue("material", 
						material[i], SqlTypes.STRING));
				// strToDouble turns blank or non-numeric quantities and amounts into 0 rather than
				// aborting the export.
				params.add(new ParamValue("qty", 
						strToDouble(qty[i]), SqlTypes.DOUBLE));
				params.add(new ParamValue("uom", 
						uom[i], SqlTypes.STRING));
				params.add(new ParamValue("amount", 
						strToDouble(amount[i]), SqlTypes.DOUBLE));
				params.add(new ParamValue("unitprice", 
						strToDouble(unitprice[i]), SqlTypes.DOUBLE));
				params.add(new ParamValue("line_tax_code",
						lineTaxCode[i], SqlTypes.STRING));
				params.add(new ParamValue("delivery", 
						delivery[i], SqlTypes.STRING));
				params.add(new ParamValue("itemdescription", 
						itemdescription[i], SqlTypes.STRING));
				params.add(new ParamValue("processid", 
						processId, SqlTypes.STRING));
				
				query.setParameters(params);
				
				List<String> paramKeys2 = new ArrayList<String>();
				for(ParamValue paramValue : params){
					paramKeys2.add(paramValue.getName());
				}
	
				// Row columns must match inv_export_table, and each row carries the process id so
				// it can be tied to its header.
				String rowQuery = "insert into @countrySymbol@.inv_export_table (@params@) VALUES (:@values@)";
				rowQuery = rowQuery.replace("@countrySymbol@", schemaName(countrySymbol));
				rowQuery = rowQuery.replace("@params@", StringUtils.join(paramKeys2, ", "));
				rowQuery = rowQuery.replace("@values@", StringUtils.join(paramKeys2, ",:"));
				query.setQuery(rowQuery);
				log.debug("rowQuery: " + rowQuery);
				
				middlewareExecutor.executeUpdate(query);
				
			}
		} else {
			log.debug("Brak danych w tabeli PO. Pomijamy export do MD");
		}
	}
    
    /**
     * Upper-cases the symbol using the default locale and wraps it in brackets, doubling any "]"
     * so the symbol cannot end the quoted name early. For example, "pl" gives "[PL]" and "a]b"
     * gives "[A]]B]". A null symbol throws NullPointerException.
     */
    private static String schemaName(String countrySymbol) {
        return "[" + countrySymbol.toUpperCase().replace("]", "]]") + "]";
    }
    
    /**
     * Parses only strings that NumberUtils.isNumber accepts and returns 0 for everything else. For
     * example, "12.5" gives 12.5, while "" and "abc" both give 0.
     */
    private static double strToDouble(String str){
        if(str != null && NumberUtils.isNumber(str)){
            return Double.valueOf(str);
        }
        return 0;
    }
    
    /**
     * stringToInt parses with Integer rules and falls back to the default 0. So "3" gives 3, but
     * "3.0" passes isNumber and still gives 0.
     */
    private static int strToInt(String str){
        if(str != null && NumberUtils.isNumber(str)){
            return NumberUtils.stringToInt(str,0);
        }
        return 0;
    }
}
