/*
 * Reports whether another process already holds an invoice with the same supplier code, document
 * number and, optionally, issue date. The answer is an AjaxTags XML item "true" (no duplicate) or
 * "false". doPost maps the column names sent in the *Var parameters to their values. searchProcess
 * turns them into a case- and space-insensitive SELECT over the named table, and checkProcessState
 * then checks each matching row's processid against the processes table. Table and column names
 * must pass checkSqlIdentifier, and values go through escapeSqlValue before entering the SQL text.
 * Each query opens and releases its own InternalDataBase connection.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class CheckInvoicesCopy extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(CheckInvoicesCopy.class);
	
	public CheckInvoicesCopy() {
		super();
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		log.trace("************ CheckInvoicesCopy Servlet ************");
		PrintWriter printWriter = null;
		AjaxXmlBuilder ajaxXmlBuilder = null;
		HashMap<String, String> searchIndecies = null;
		HashMap<String, String> controlIndex = null;
		// Starts as "true" and turns "false" only when a row from another process passes the state
		// check. With no rows the answer stays "true".
		String response = "true";

		try {
			searchIndecies = new HashMap<String, String>();
			controlIndex = new HashMap<String, String>();
			ajaxXmlBuilder = new AjaxXmlBuilder();
			resp.setContentType("text/xml;charset=UTF-8");
			printWriter = resp.getWriter();
			String currentProcessId = req.getParameter("ProcessId");
			String kodDostawcy = req.getParameter("KodDostawcy");
			String nrDokumentu = req.getParameter("NrDokumentu");
			String dataWystawienia = req.getParameter("Data");
			String nazwaTabeli = req.getParameter("Tabelka");
			String zmiennaDostawcy = req.getParameter("KodDostawcyVar");
			String zmiennaFaktury = req.getParameter("NrDokumentuVar");
			String zmiennaDaty = req.getParameter("DataVar");
			// Keys are column names supplied by the client and values are the searched values. For
			// example, NrDokumentuVar=NR_FAKT with NrDokumentu=FV 1 adds NR_FAKT -> "FV 1".
			searchIndecies.put(zmiennaFaktury, nrDokumentu);
			searchIndecies.put(zmiennaDostawcy, kodDostawcy);
			// The client may send the literal text "null" when no date column applies, and the
			// date is then left out of the criteria.
			if (zmiennaDaty != null && !zmiennaDaty.equals("null")) {
				searchIndecies.put(zmiennaDaty, dataWystawienia);
			} else {
				log.debug("Nie podano daty. Pomijamy kryterium");
			}

			String control = req.getParameter("Kontrola");
			String zmiennaControl = req.getParameter("KontrolaVar");
			String equalOrNot = req.getParameter("equalOrNot");
			// The control column is always put in the map, but searchProcess uses it only when
			// equalOrNot is non-empty.
			controlIndex.put(zmiennaControl, control);

			ArrayList<HashMap<String, String>> resultOfSearch = searchProcess(
					searchIndecies, nazwaTabeli, controlIndex, equalOrNot);

			for (Map<String, String> oneRow : resultOfSearch) {
				String findedProcessId = oneRow.get("processid");
				if (Tools.isNullOrEmpty(findedProcessId)) {
					continue;
				} else {
					// Each row triggers its own query and connection inside checkProcessState.
					boolean prohibitedState = checkProcessState(findedProcessId);
					// A row is ignored when checkProcessState returns true for its process, or
					// when the row belongs to the calling process, compared case-insensitively.
					// The first remaining row marks a duplicate and ends the loop.
					if (prohibitedState || 
																findedProcessId
																		.compareToIgnoreCase(currentProcessId) == 0) {

					} else {
						log.info("Taka faktura zostala juz dodana do systemu");
						response = "false";
						break;
					}
				}
			}
			ajaxXmlBuilder.addItem(response, response);
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<HashMap<String, String>> searchProcess(
			HashMap<String, String> searchIndecies, String tableName,
			HashMap<String, String> controlIndex, String equalOrNot)
			throws Exception {
		log
				.trace("************************* searchProcess(HashMap<String, String>, tableName="
						+ tableName
						+ ", HashMap<String, String>, equalOrNot="
						+ equalOrNot + ") ********************");

		ArrayList<HashMap<String, String>> result = null;
		Connection con = null;
		// The table name is validated before the connection is opened, so an invalid name throws
		// SQLException without touching the database.
		StringBuilder query = new StringBuilder("select * from " + checkSqlIdentifier(tableName)
				+ " where ");
		StringBuilder queryFiltr = new StringBuilder();

		try {
			con = InternalDataBase.connect();

			result = new ArrayList<HashMap<String, String>>();
			Set<String> set = searchIndecies.keySet();
			// Criteria are joined with " and " once something has been appended. Example:
			// {NR_FAKT="FV 1"} yields LOWER(REPLACE(NR_FAKT,' ',''))=LOWER(REPLACE('FV 1','
			// ','')), so a stored "fv1" also matches.
			for (String key : set) {
				if (!Tools.isNullOrEmpty(queryFiltr.toString())) {
					queryFiltr.append(" and ");
				}

				if (!Tools.isNullOrEmpty(key)) {
					queryFiltr.append("LOWER(REPLACE(");
					queryFiltr.append(checkSqlIdentifier(key));
					queryFiltr.append(",' ',''))=LOWER(REPLACE('");
					queryFiltr.append(escapeSqlValue(searchIndecies.get(key)));
					queryFiltr.append("',' ',''))");
				}
			}
			// With equalOrNot "true" (any case), the control column must equal the control value.
			// Any other non-empty text requires the column to differ, and empty or null skips the
			// control criterion.
			if (!Tools.isNullOrEmpty(equalOrNot)) {
				Set<String> set2 = controlIndex.keySet();
				for (String key : set2) {
					if (!Tools.isNullOrEmpty(key)) {
						if (!Tools.isNullOrEmpty(queryFiltr.toString())) {
							queryFiltr.append(" and ");
						}
						if (equalOrNot.equalsIgnoreCase("true")) {
							queryFiltr.append("LOWER(REPLACE(");
							queryFiltr.append(checkSqlIdentifier(key));
							queryFiltr.append(",' ',''))=LOWER(REPLACE('");
							queryFiltr.append(escapeSqlValue(controlIndex.get(key)));
							queryFiltr.append("',' ',''))");
						} else {
							queryFiltr.append("LOWER(REPLACE(");
							queryFiltr.append(checkSqlIdentifier(key));
							queryFiltr.append(",' ',''))!=LOWER(REPLACE('");
							queryFiltr.append(escapeSqlValue(controlIndex.get(key)));
							queryFiltr.append("',' ',''))");
						}
					}
				}
			}

			query.append(queryFiltr);
			log.info("Query: " + query.toString());
			// Each row comes back as a map from column name to text, and doPost reads its
			// "processid" key.
			result = InternalDataBase.executeQuery(con, query.toString());

		} catch (Exception e) {
			throw e;
		}

		finally {
			// The connection is released on success and on failure. Any exception is rethrown to
			// the caller.
			InternalDataBase.distconnect(con);
		}
		return result;
	}

	// Doubles single quotes so the value cannot leave its SQL string literal
	private static String escapeSqlValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// Accepts only plain SQL identifiers (table or column names)
	private static String checkSqlIdentifier(String name) throws SQLException {
		// For example, "inv.NR_FAKT" passes, while "nr faktury" or "x;y" throws.
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$.]*")) {
			throw new SQLException("Invalid identifier: " + name);
		}
		return name;
	}

	private static boolean checkProcessState(String processid)
			throws SQLException {
		log.trace("************ checkProcessState(processid=" + processid
				+ ") ************");

		// Starts true, so a process with no row in processes, or only rows with an empty state,
		// returns true and doPost ignores its invoice row.
		boolean prohibitedState = true;
		Connection con = null;
		StringBuilder query = new StringBuilder();
		ArrayList<HashMap<String, String>> result = null;
		String sQuery = "";

		try {
			con = InternalDataBase.connect();

			query.append("select state from processes where id='");
			query.append(escapeSqlValue(processid));
			query.append("'");

			sQuery = query.toString();
			log.info("Query: " + sQuery);
			result = InternalDataBase.executeQuery(con, sQuery);

			for (Map<String, String> oneRow : result) {
				String findedState = oneRow.get("state");
				if (Tools.isNullOrEmpty(findedState)) {
					continue;
				} else {
					// Any row whose state is one of these four values makes the result false,
					// which is what lets doPost report a duplicate.
					if (findedState.equalsIgnoreCase("1000000")
							|| findedState.equalsIgnoreCase("1000002")
							|| findedState.equalsIgnoreCase("1000004")
							|| findedState.equalsIgnoreCase("1000006")) {
						prohibitedState = false;
					}
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Failures are rethrown as SQLException, which leaves doPost's loop and lands in its
			// catch.
			throw new SQLException(e.getMessage(), e);
		}

		finally {
			InternalDataBase.distconnect(con);
		}
		return prohibitedState;
	}
}
