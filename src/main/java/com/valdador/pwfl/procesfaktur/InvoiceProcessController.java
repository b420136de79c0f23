/*
 * Serves JSON lookups for an invoice-processing screen under /invoiceProcess. Most handlers share
 * one pattern: build named ClientQueryParam values, open a session from ClientUtils.getIfsSession,
 * begin a transaction, run a named query through ClientUtils.getIfsQueryResults with the list of
 * columns to read, and copy columns from the first returned row into the response. On an exception
 * they roll back any active transaction and log it, the finally block closes the session, and the
 * caller gets null or a partly filled result. getPkType goes through the PkType data chooser
 * instead, and getPzByOrderNumber builds its row in memory.
 */
package com.valdador.pwfl.procesfaktur;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeB;
import com.talrarex.util.extension.procesfaktur.datachoosers.PkType;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.cuf.sql.query.type.SqlTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.common.Logger;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/invoiceProcess")
public class InvoiceProcessController {
	
	Logger log = Logger.getLogger(InvoiceProcessController.class);
	
	/**
	 * The query name is built from tax, so tax selects which query runs; for example, tax "X" runs
	 * "PF - Kurs X". Only the "kurs" column of the first row is used, and it is returned together
	 * with the tax value that was passed in. Returns null if no rows come back or any step throws.
	 */
	@RequestMapping(value = "/getExchangeRate")
	public @ResponseBody Map<String, String> getExchangeRate(@RequestParam String tax, @RequestParam String companySymbol,
			@RequestParam String currency, @RequestParam String exchangeRateDate) {
		Map<String, String> result = null;
		Session sess = null;
		Transaction tx = null;
		try {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("waluta", currency));
			ifsQueryParams.add(new ClientQueryParam("data_kursu", exchangeRateDate));
			List<String> mappings = new ArrayList<>();
			mappings.add("kurs");
			sess = ClientUtils.getIfsSession();
			tx = sess.beginTransaction();
			List<Map<String, String>> exchangeRates = ClientUtils.getIfsQueryResults(sess, "PF - Kurs " + tax, ifsQueryParams, mappings);
			if (exchangeRates != null && exchangeRates.size() > 0) {
				result = new HashMap<>();
				result.put("tax", tax);
				result.put("exchangeRate", exchangeRates.get(0).get("kurs"));
			}
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(),e);
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return result;
	}
	
	/**
	 * Asks the chooser for every row (offset 0, limit Integer.MAX_VALUE), sorted ascending by
	 * typ_pk, and returns only the first row's typ_pk. No session is opened here, so the catch
	 * block only logs, and the result is null if no rows match or the call throws.
	 */
	@RequestMapping(value = "/getPkType")
	public @ResponseBody Map<String, String> getPkType(@RequestParam String companySymbol, @RequestParam String invoiceKind, @RequestParam String invoiceType) {
		Map<String, String> result = null;
		try {
			Map<String, String> criteria = new HashMap<>();
			criteria.put("symbol_spolki", companySymbol);
			criteria.put("rodzaj_faktury", invoiceKind);
			criteria.put("typ_faktury", invoiceType);
			criteria.put("GetDataChooserContentServlet_parameter_query", "");
			PkType pkType = new PkType();
			List<Map<String, String>> pkTypes = pkType.getDataChooserResult(0, Integer.MAX_VALUE, "typ_pk", "ASC", criteria, new HashMap<String, String>() );
			if (pkTypes != null && pkTypes.size() > 0) {
				result = new HashMap<>();
				result.put("pkType", pkTypes.get(0).get("typ_pk"));
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * Reads the ten columns kod_a to kod_j from the first row of the per-company query.
	 */
	@RequestMapping(value = "/getAttributionTableHeaders")
	public @ResponseBody Map<String, String> getAttributionTableHeaders(@RequestParam String companySymbol) {
		Map<String, String> result = null;
		Session sess = null;
		Transaction tx = null;
		try {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			List<String> mappings = new ArrayList<>();
			mappings.add("kod_a");
			mappings.add("kod_b");
			mappings.add("kod_c");
			mappings.add("kod_d");
			mappings.add("kod_e");
			mappings.add("kod_f");
			mappings.add("kod_g");
			mappings.add("kod_h");
			mappings.add("kod_i");
			mappings.add("kod_j");
			sess = ClientUtils.getIfsSession();
			tx = sess.beginTransaction();
			List<Map<String, String>> columnNames = ClientUtils.getIfsQueryResults(sess, "PF - Nazwy kolumn w tabeli dekret", ifsQueryParams, mappings);
			if (columnNames != null && columnNames.size() > 0) {
				result = new HashMap<>();
				// Looping over the same mappings list makes the response keys match the requested
				// column names; a column missing from the row is stored with a null value.
				for (String columnId : mappings) {
					result.put(columnId, columnNames.get(0).get(columnId));
				}
			}
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(),e);
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return result;
	}
	
	/**
	 * The list is created before the try, so the caller gets a list even if building the row
	 * fails; it holds one map keyed by the column names set below.
	 */
	@RequestMapping(value = "/getPzByOrderNumber")
	public @ResponseBody List<Map<String, String>> getPzByOrderNumber(@RequestParam String companySymbol, @RequestParam String supplierId, @RequestParam String orderNumber) {
		List<Map<String, String>> results = new ArrayList<>();
		Session sess = null;
		Transaction tx = null;
		try {
			// Returns a single fixed sample row
			Map<String, String> oneRow = new HashMap<>();
			oneRow.put("nr_zamowienia", "NR_ZAM1");
			oneRow.put("nr_linii", "1");
			oneRow.put("nr_aktywacji", "NR_AKT1");
			oneRow.put("nr_indeksu", "NR_IND1");
			oneRow.put("opis_pozycji_zamowienia", "OPIS_POZ_ZAM1");
			oneRow.put("numer_przyjecia", "NR_PRZYJECIA1");
			oneRow.put("nr_pz", "NR_PZ1");
			oneRow.put("nr_dokumentu_przyjecia", "NR_DOKUMENTU_PRZYJECIA1");
			oneRow.put("dodatkowe_uwagi", "DODATKOWE_UWAGI1");
			oneRow.put("data_przyjecia", "DATA_PRZYJECIA1");
			oneRow.put("jednostka_miary", "JEDNOSTKA_MIARY1");
			oneRow.put("ilosc", "ILOSC1");
			oneRow.put("cena_jednostkowa", "CENA_JEDNOSTKOWA1");
			oneRow.put("wartosc_pozycji_pz", "WARTOSC_POZYCJI_PZ1");
			results.add(oneRow);
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(),e);
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return results;
	}
	
	/**
	 * Looks up kod_b, kod_g and kod_i for the given kod_f, then tries to add the owner of that
	 * kod_b from a per-company virtual table. rowIdx is copied unchanged into the result, but only
	 * when the query returned a row; otherwise the result is null.
	 */
	@RequestMapping(value = "/getCodeFRelatedData")
	public @ResponseBody Map<String, String> getCodeFRelatedData(@RequestParam String companySymbol, @RequestParam String rowIdx, @RequestParam String codeF) {
		Map<String, String> result = null;
		Session sess = null;
		Transaction tx = null;
		try {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("kod_f", codeF));
			List<String> mappings = new ArrayList<>();
			mappings.add("kod_b");
			mappings.add("kod_g");
			mappings.add("kod_i");
			sess = ClientUtils.getIfsSession();
			tx = sess.beginTransaction();
			List<Map<String, String>> data = ClientUtils.getIfsQueryResults(sess, "PF - Kod F (dodatkowe dane)", ifsQueryParams, mappings);
			if (data != null && data.size() > 0) {
				result = new HashMap<>();
				for (String columnId : mappings) {
					result.put(columnId, data.get(0).get(columnId));
				}
				// The table name is made per company by substitution; for example, companySymbol
				// "ABC" gives "pf_tabela_uprawnien_do_mpk_ABC".
				String vTable = "pf_tabela_uprawnien_do_mpk_<symbol_spolki>".replace("<symbol_spolki>", companySymbol);
				// The lookup runs only if the table and all CodeB.VCOLUMNS exist. Otherwise the
				// result simply has no wlasciciel_mpk key, and the fact is logged only at debug
				// level.
				if (ClientUtils.checkIfVTableAndVColumnsExists(vTable, CodeB.VCOLUMNS)) {
					Map<String, String> conditions = new HashMap<>();
					conditions.put("mpk", result.get("kod_b"));
					// Records are matched on mpk equal to the kod_b value already copied into the
					// result. Only the first match's kierownik_mpk is used, cast to String.
					List<Record> records = VRecord.getRecordsWhere(vTable, conditions);
					if(records != null && records.size() > 0){
						result.put("wlasciciel_mpk", (String) records.get(0).getValue("kierownik_mpk"));
					}
				} else {
					log.debug("Brak tabeli: " + vTable + " lub jednej z kolumn " + Arrays.asList(CodeB.VCOLUMNS).toString() + ".");
				}
				result.put("rowIdx", rowIdx);
			}
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(),e);
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return result;
	}
	
	/**
	 * Arguments arrive as request parameters, even though the mapping declares JSON:
	 * companySymbol, plus xlsData holding a JSON array of row objects. The result mixes one fixed
	 * key, xlsRowsCount, with one entry per VAT code that maps the code to its rate.
	 */
	@RequestMapping(value = "/getVatRates", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody Map<String, String> getVatRates(@RequestParam Map<String, String> params) throws JSONException {
		Map<String, String> result = new HashMap<>();
		Session sess = null;
		Transaction tx = null;
		try {
			String companySymbol = params.get("companySymbol");
			// For example, three rows whose codes are "A", "" and "B" give xlsRowsCount "3" and
			// send [A, B] as the collection parameter kody_vat. The response then has up to two
			// more entries, one each for A and B.
			JSONArray xlsRows = new JSONArray(params.get("xlsData"));
			if (xlsRows != null) {
				String[] paramArr = new String[xlsRows.length()];
				result.put("xlsRowsCount", String.valueOf(xlsRows.length()));
				List<String> vatCodes = new ArrayList<>();
				for(int i=0; i<xlsRows.length(); i++){
					JSONObject xlsRow = xlsRows.getJSONObject(i);
					// org.json getString throws JSONException when a row lacks this key. The catch
					// then logs it and returns a map holding only xlsRowsCount.
					paramArr[i] = xlsRow.getString("Kod podatku VAT");
					// Empty codes are left out of the query parameter. A code that appears in
					// several rows is added to the list once per row.
					if (paramArr[i] != null && !"".equals(paramArr[i])) {
						vatCodes.add(paramArr[i]);
					}
				}
				List<ClientQueryParam> ifsQueryParams = new ArrayList<>();
				ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
				ifsQueryParams.add(new ClientQueryParam("kody_vat", vatCodes, SqlTypes.COLLECTION));
				List<String> mappings = new ArrayList<>();
				mappings.add("kod_podatku_vat");
				mappings.add("stawka_podatku_vat");
				sess = ClientUtils.getIfsSession();
				tx = sess.beginTransaction();
				List<Map<String, String>> vatData = ClientUtils.getIfsQueryResults(sess, "PF - Kod podatku VAT", ifsQueryParams, mappings);
				for (Map<String, String> vatDataRow: vatData) {
					String vatCode = vatDataRow.get("kod_podatku_vat");
					String vatRate = vatDataRow.get("stawka_podatku_vat");
					// Returned rows with a blank code or rate are skipped. If two rows carry the
					// same code, the later rate overwrites the earlier one in the map.
					if (!StringUtils.isBlank(vatCode) && !StringUtils.isBlank(vatRate)) {
						result.put(vatCode, vatRate);
					}
				}
			}
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(),e);
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return result;
	}
}
