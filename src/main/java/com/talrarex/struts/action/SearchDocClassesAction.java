/*
 * Runs a document search over the index values of one document class and either renders a paged
 * result view or streams an .xls export. execute gets the search form from one of three places:
 * the posted form, a copy kept in the session, or a form rebuilt from a task's encoded values. It
 * reads displaytag paging, sort and export parameters, checks the user's rights and builds a
 * DocumentSearch. The Excel path fills cells through doExcelExport, writeCell,
 * escapeExcelColumnValue and getAdditionalColumnValue. The form is saved back to the session, so a
 * later request whose source is neither task nor search reuses it.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DisplaytagExportController;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.ParamEncoder;
import org.springframework.context.i18n.LocaleContextHolder;

public class SearchDocClassesAction extends Action {
	public static Logger log = Logger.getLogger(SearchDocClassesAction.class);

	/**
	 * When true, the request is always forwarded to the result body view rather than the full
	 * page, unless source is task.
	 */
	public boolean m_bInternalAction = false;

	/**
	 * When true, the incoming ActionForm is ignored, and only a search bean stored in the session
	 * can supply the form.
	 */
	public boolean m_bChangeDocumentAction = false;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log
				.debug("******************************SearchDocClassesAction********************");
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}

		String sUserName = (String) session.getAttribute("username");
		String source = request.getParameter("source");
		I18NCustom custom = new I18NCustom(LocaleContextHolder.getLocale());

		DBManagement dBManagement = new DBManagement();
		String sDocClassId = "";
		boolean bInternalAction = false;
		boolean bRewriteIdxFromDocToProcess = false;

		VariableListForm[] variableListForm = null;
		DynaActionForm searchVariableForm = null;

		// The cast is skipped for change-document use, which leaves searchVariableForm null until
		// the session bean fills it.
		if (m_bChangeDocumentAction == false) {
			searchVariableForm = (DynaActionForm) form;
		}

		String activityId = "";
		String processId = "";
		String docclassId = "";

		int iSortColumnNr = 0;
		int iSortOrderType = 0;

		// For a task, the code polls every 100 ms until AddDocumentToProcessAction.bDocumentAdded
		// is set or about six seconds pass, and then goes on either way.
		if (source != null && source.compareToIgnoreCase("task") == 0) {
			try {
				Date dt = new Date();
				while (!AddDocumentToProcessAction.bDocumentAdded) {
					Date dt2 = new Date();
					if (dt2.getTime() - dt.getTime() > 1000 * 6) {
						break;
					}
					Thread.sleep(100);
				}

			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
			activityId = request.getParameter("activityId");
			processId = request.getParameter("processId");
			variableListForm = (VariableListForm[]) searchVariableForm
					.get("lines");

			// Encoded values from the request are remembered in the session, so a repeat request
			// without them (for example one that only pages) reuses the last set.
			String values = request.getParameter("values");
			if (values == null) {
				values = (String) session.getAttribute("searchDocClassValues");
			} else {
				session.setAttribute("searchDocClassValues", values);
			}
			values = Tools.decodeUTF8String(values);

			docclassId = request.getParameter("docclassId");
			// A task request without a document class ends with no forward.
			if (docclassId == null || docclassId.compareTo("") == 0) {
				return null;
			}
			variableListForm[0].VarName = "DocClassId";
			variableListForm[0].VarValue = docclassId;

			Map<String, String> mMapping = new LinkedHashMap<String, String>();

			try {
				// Pairs are split on the URL-encoded separators "%26" and "%3D". A piece that does
				// not split into exactly two parts, such as a key with no value, is dropped.
				String[] sSets = values.split(URLEncoder
						.encode("&", "UTF-8"));
				for (int i = 0; i < sSets.length; i++) {
					String[] sSet = sSets[i].split(URLEncoder.encode("=",
							"UTF-8"));
					if (sSet.length == 2)
						mMapping.put(sSet[0], sSet[1]);
				}
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage(), e);
			}

			// Every index of the class that the values did not name is added with an empty value.
			// Because the map is a LinkedHashMap, the named indices keep their order first and the
			// rest follow.
			List<IndexTable> lIndecies = dBManagement
					.GetAllIndecies(docclassId);
			for (IndexTable indexTable : lIndecies) {
				if (mMapping.containsKey(indexTable.getId().toString())) {
					continue;
				}
				mMapping.put(indexTable.getId().toString(), "");
			}
			String[] sMappingKeys = new String[mMapping.size()];
			sMappingKeys = mMapping.keySet().toArray(sMappingKeys);

			for (int y = 0; y < sMappingKeys.length; y++) {
				String sVariableName = sMappingKeys[y];
				IndexTable index = dBManagement.getIndex(sVariableName);
				variableListForm[y + 1].VarID = sVariableName;
				variableListForm[y + 1].VarName = sVariableName;
				if (y < 5) {
					variableListForm[y + 1].VarShow = "on";
				} else {
					variableListForm[y + 1].VarShow = "";
				}
				variableListForm[y + 1].VarType = index.getIndexType();
				variableListForm[y + 1].VarValue = mMapping.get(sVariableName);
			}
		} else {
			if (source != null && source.compareToIgnoreCase("search") == 0) {
				bInternalAction = false;
			} else {
				// szukamy czy mamy searchBean z pManager
				DynaActionForm searchVariableForm1 = (DynaActionForm) session
						.getAttribute("searchBeanDocClass");
				// Falls back to the posted form when no bean was stored.
				if (searchVariableForm1 != null) {
					searchVariableForm = searchVariableForm1;
					bInternalAction = true;
				}
			}
			variableListForm = (VariableListForm[]) searchVariableForm
					.get("lines");
		}

		// The first line must carry DocClassId, or no forward is returned. With an empty array,
		// sDocClassId stays "".
		if (variableListForm.length > 0) {
			if (variableListForm[0].VarName.compareToIgnoreCase("DocClassId") != 0) {
				return null;
			}
			sDocClassId = variableListForm[0].VarValue;
		}

		boolean bExport = false;
		int iMaxPageSize = 0;
		int iOffset = 0;
		int iPageNr = 0;

		int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);

		// Displaytag parameters are tried for the "task" table first and then for "group". A
		// missing or non-numeric page number throws, which leaves offset 0 and bInternalAction
		// unchanged.
		try {
			String pageNr = new ParamEncoder("task")
					.encodeParameterName("p");
			String sVal = request.getParameter(pageNr);
			if (Tools.isNullOrEmpty(sVal)) {
				pageNr = new ParamEncoder("group")
						.encodeParameterName("p");
				sVal = request.getParameter(pageNr);
			}

			log.debug("pageNr:" + pageNr);
			log.debug("sVal:" + sVal);

			iPageNr = Integer.parseInt(sVal);
			// With page 3 and a page size of 20, the offset is 40. Page 0 would give -20, which is
			// clamped to 0.
			iOffset = (iPageNr - 1) * iPageSize;
			if (iOffset < 0)
				iOffset = 0;
			bInternalAction = true;

		} catch (Exception e) {
			log.debug("Blad, Brak paging");
		}
		try {
			String exportType = new ParamEncoder("task")
					.encodeParameterName("e");
			String sVal = request.getParameter(exportType);
			if (Tools.isNullOrEmpty(sVal)) {
				exportType = new ParamEncoder("group")
						.encodeParameterName("e");
				sVal = request.getParameter(exportType);
			}

			log.debug("exportType:" + exportType);
			log.debug("sVal:" + sVal);

			// Any value of the export parameter turns on export mode, whatever the format.
			if (sVal != null) {
				bExport = true;
			}
		} catch (Exception e) {
			log.debug("Blad, brak exportu");
		}
		try {
			String sOrder = new ParamEncoder("task")
					.encodeParameterName("o");
			String sOrderVal = request.getParameter(sOrder);
			if (Tools.isNullOrEmpty(sOrderVal)) {
				sOrder = new ParamEncoder("group")
						.encodeParameterName("o");
				sOrderVal = request.getParameter(sOrder);
			}
			String sSortColumnNr = new ParamEncoder("task")
					.encodeParameterName("s");
			String sSortColumnNrVal = request.getParameter(sSortColumnNr);
			if (Tools.isNullOrEmpty(sSortColumnNrVal)) {
				sSortColumnNr = new ParamEncoder("group")
						.encodeParameterName("s");
				sSortColumnNrVal = request.getParameter(sSortColumnNr);
			}

			log.debug("sOrder:" + sOrder);
			log.debug("sOrderVal:" + sOrderVal);

			// Sorting marks the request as internal. If the order is present but the column is
			// missing, parseInt throws after iSortOrderType is already set, so the column stays 0.
			if (sOrderVal != null) {
				bInternalAction = true;
				iSortOrderType = Integer.parseInt(sOrderVal);
				iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
			}
		} catch (Exception e) {
			log.debug("Blad, brak sort");
		}
		log.debug("iPageNr:" + iPageNr + ", iOffset" + iOffset
				+ ", iSortOrderType" + iSortOrderType + ", iSortColumnNr"
				+ iSortColumnNr);

		// przygotowanie tabeli w ktorej wyswietlane sa indeksy
		List<IndexTable> lIndecies = dBManagement.GetAllIndecies(sDocClassId);
		List<IndexTable> lShowIndecies = new ArrayList<IndexTable>();
		// The search walks the form lines until it meets the first one with a null name. Each line
		// marked "on" adds the matching index, with a translated name, so column order follows the
		// form lines.
		for (int i = 1; i < variableListForm.length; i++) {
			String sName = variableListForm[i].getVarName();
			if (sName == null) {
				break;
			}
			if (variableListForm[i].VarShow != null
					&& variableListForm[i].VarShow.compareToIgnoreCase("on") == 0) {
				for (int j = 0; j < lIndecies.size(); j++) {
					IndexTable indexTable = lIndecies.get(j);
					if (indexTable.getId().toString().compareTo(sName) == 0) {
						indexTable
								.setIndexName(custom.getString(indexTable
										.getIndexName()));
						lShowIndecies.add(indexTable);
						break;
					}
				}
			}
		}
		// sprawdzenie praw
		long lRightsDelete = Authorization.CheckRight(
				"System.Archive.DocClasses." + sDocClassId + ".delete", sUserName, false);
		long lRightsModify = Authorization.CheckRight("System.Archive.DocClasses."
				+ sDocClassId + ".modify", sUserName, false);
		long lRightsPrint = Authorization.CheckRight("System.Archive.DocClasses." + sDocClassId + ".printing", sUserName, false);

		// Both rights are packed into one number. If both checks return 0 the result is 1 + 1*4 =
		// 5; if only the delete check returns 1 it is 2 + 4 = 6.
		long lAllRights = lRightsDelete + 1;
		lAllRights = lAllRights + (lRightsModify + 1) * 4;

		List<String[]> additionalCols = new ArrayList<String[]>();
		DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(
				searchVariableForm, sUserName, lAllRights, iSortOrderType,
				iSortColumnNr, iPageSize, iOffset, bExport, additionalCols);
		documentSearch.addOrder(0, String.format("%s.id",
				documentSearch.getIndexesTableName()));
		documentSearch.addOrder(0, "pm_file_versions.version");
		// The total is counted before any export resizing. For an export, the reported page size
		// becomes this total.
		iMaxPageSize = documentSearch.count();

		if (bExport == true) {
			iOffset = 0;
			iPageSize = iMaxPageSize;
		}

		boolean bExcelExport = false;
		try {
			DisplaytagExportController dec = new DisplaytagExportController();
			String exportTypeParamName = new ParamEncoder("task")
					.encodeParameterName("e");
			String exportType = request.getParameter(exportTypeParamName);
			// Only the "task" export parameter is checked here. The Excel path also needs the
			// EXCEL media code and the UseSystemArchiveExcelExport option.
			if (exportType != null
					&& exportType.equalsIgnoreCase(String
							.valueOf(MediaTypeEnum.EXCEL.getCode()))
					&& dec.checkOption("UseSystemArchiveExcelExport")) {
				bExcelExport = true;
				doExcelExport(documentSearch, lShowIndecies, additionalCols,
						response);
				return null;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// A failure after the export has started ends the request with a 500 status if nothing
			// has been committed yet. A failure before that point, such as in checkOption, falls
			// through to the normal page.
			if (bExcelExport) {
				if (!response.isCommitted()) {
					try {
						response.reset();
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					} catch (IOException ioe) {
						log.error(ioe.getMessage(), ioe);
					}
				}
				return null;
			}
		}

		if (docclassId == "") {
			docclassId = variableListForm[0].VarValue;
		}

		DocClassTable docClassTable = dBManagement.getDocClass(docclassId);
		String archiveName = docClassTable.getDocClassName();

		request.setAttribute("archiveName", custom.getString(archiveName));

		List<ExtendedDocumentData> lDocuments = documentSearch.list();

		if (source != null && source.compareToIgnoreCase("task") == 0) {
			for (int i = 0; i < lDocuments.size(); i++) {
				// Documents for a task view get the activity and process ids, which requires each
				// result to be a DocumentData.
				DocumentData document = (DocumentData) lDocuments.get(i);
				document.setSActivityId(activityId);
				document.setSProcessId(processId);
			}
		}

		List<ActionTable> atList = new ArrayList<ActionTable>();
		atList
				.addAll(DBManagement.GetActionsByType(docclassId,
						DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS));
		// The flag is set as soon as one ADD_DOCUMENT_TO_PROCESS action has the rewrite handler.
		// An action that throws is logged and skipped.
		for (ActionTable at : atList) {
			try {
				if (at.getHandlerType().compareTo(
						DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS) == 0) {
					bRewriteIdxFromDocToProcess = true;
					break;
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		// A right counts as granted only when the check returns 0.
		if (lRightsDelete == 0) {
			request.setAttribute("canDelete", "TRUE");
		} else {
			request.setAttribute("canDelete", "FALSE");
		}
		if (lRightsPrint == 0) {
			request.setAttribute("canPrint", "TRUE");
		} else {
			request.setAttribute("canPrint", "FALSE");
		}

		request.setAttribute("alDocuments", lDocuments);
		request.setAttribute("docclassId", docclassId);
		request.setAttribute("alIndecies", lShowIndecies);
		request.setAttribute("iMaxPageSize",
				new Integer(iMaxPageSize).toString()); // maksymalna ilosc
														// rezultatow
		request.setAttribute("iPageSize", new Integer(iPageSize).toString()); // ilosc
																				// rezultatow
																				// na
																				// stronie

		session.setAttribute("searchDocClassSortColumn", iSortColumnNr);
		session.setAttribute("searchDocClassSortOrder", iSortOrderType);
		// The form is stored here so that the non-search branch of a later request can reuse it.
		session.setAttribute("searchBeanDocClass", searchVariableForm);
		session.setAttribute("lDocuments", lDocuments);
		request.setAttribute("source", "task");
		request.setAttribute("bRewriteIdxFromDocToProcess",
				bRewriteIdxFromDocToProcess);
		request.setAttribute("additionalCols", additionalCols.toArray());

		if (m_bInternalAction)
			bInternalAction = true;

		request.setAttribute("auditSuccess", true);
		// Task requests take precedence. After that, a stored bean, paging, sorting or
		// m_bInternalAction chooses the body-only view.
		if (source != null && source.compareToIgnoreCase("task") == 0)
			return mapping.findForward("showSearchDocClassesResultForTask");
		else if (bInternalAction)
			return mapping.findForward("showSearchDocClassesResultBody");
		else
			return mapping.findForward("showSearchDocClassesResult");
	}

	/**
	 * Loads the full result list, writes a header row of "Lp.", the shown index names and the
	 * labels in element 1 of each additional column, then writes one row per document. The
	 * workbook goes to the response as an attachment. An exception from writeCell reaches execute,
	 * which sends the error response.
	 */
	private void doExcelExport(final DocumentSearch documentSearch,
			final List<IndexTable> lShowIndecies,
			final List<String[]> additionalCols, HttpServletResponse response)
			throws Exception {
		int iSize = 0;
		HSSFWorkbook wb = null;
		HSSFSheet sheet = null;
		HSSFRow xlsRow = null;
		HSSFCell cell = null;
		HSSFCellStyle headerStyle = null;
		HSSFFont bold = null;
		HSSFCellStyle dateCellStyle = null;
		int iIterations = 0;
		int iPageSize = 1000;
		int rowNum = 0;
		int colNum = 0;
		ServletOutputStream os = null;

		try {
			// Utworzenie pliku
			wb = new HSSFWorkbook();
			sheet = wb.createSheet("-");

			// Przygotowanie stylu dla wiersza naglowka
			headerStyle = wb.createCellStyle();
			headerStyle.setFillPattern(org.apache.poi.ss.usermodel.FillPatternType.forInt(2));
			headerStyle.setFillBackgroundColor((short) 54);
			bold = wb.createFont();
			bold.setBold(true);
			bold.setColor((short) 9);
			headerStyle.setFont(bold);

			dateCellStyle = wb.createCellStyle();
			dateCellStyle.setDataFormat(wb.createDataFormat().getFormat(
					"yyyy-MM-dd"));

			// Wzorce do parsowania dat
			final String[] datePatterns = new String[] { "yyyy-MM-dd HH:mm:ss",
					"yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

			// Przetwarzanie danych
			List<ExtendedDocumentData> lDocuments = documentSearch.list();
			// With no results, no rows are written, but an empty workbook is still sent.
			if (CollectionUtils.isNotEmpty(lDocuments)) {
				iSize = lDocuments.size();
				log.info("Ilosc wynikow: " + iSize);

				// Naglowek
				xlsRow = sheet.createRow(rowNum++);
				cell = xlsRow.createCell(colNum++);
				cell.setCellValue(new HSSFRichTextString("Lp."));
				cell.setCellStyle(headerStyle);

				for (IndexTable index : lShowIndecies) {
					cell = xlsRow.createCell(colNum++);
					cell.setCellValue(new HSSFRichTextString(index
							.getIndexName()));
					cell.setCellStyle(headerStyle);
				}

				// Kolumny dodatkowe
				for (final String[] additionalCol : additionalCols) {
					cell = xlsRow.createCell(colNum++);
					cell.setCellValue(new HSSFRichTextString(additionalCol[1]));
					cell.setCellStyle(headerStyle);
				}

				// Rows are filled from the loaded list in blocks of 1000. With 2500 documents,
				// three passes cover 0–999, 1000–1999 and 2000–2499.
				while (iIterations * iPageSize < iSize) {
					for (int i = iIterations * iPageSize; i < iIterations
							* iPageSize + iPageSize && i < iSize; i++) {
						ExtendedDocumentData document = lDocuments.get(i);
						xlsRow = sheet.createRow(rowNum++);
						colNum = 0;
						cell = xlsRow.createCell(colNum++);
						// The header takes row 0, so the first document is numbered 1.
						cell.setCellValue(rowNum - 1);

						List<IndexData> indeciesData = document.getAlIndecies();
						// A cell is created for every shown index even when the document has no
						// matching value, which keeps later columns aligned.
						for (IndexTable index : lShowIndecies) {
							cell = xlsRow.createCell(colNum++);

							for (IndexData indexData : indeciesData) {
								if (indexData.getId() == index.getId()
										.longValue()) {
									writeCell(indexData.getValue(),
											index.getIndexType(), cell,
											dateCellStyle, datePatterns);
									break;
								}
							}
						}

						// Kolumny dodatkowe
						for (final String[] additionalCol : additionalCols) {
							cell = xlsRow.createCell(colNum++);
							// Element 0 of an additional column is both its type and the format
							// that writeCell applies.
							final String type = additionalCol[0];
							final String value = getAdditionalColumnValue(type,
									document);
							writeCell(value, type, cell, dateCellStyle,
									datePatterns);
						}
					}
					iIterations++;
					log.info("Iteracja: " + iIterations);
				}

				// getLastCellNum is one past the last column, so the loop also sizes one extra
				// empty column.
				int noOfColumns = sheet.getRow(0).getLastCellNum();
				for (int i = 0; i <= noOfColumns; i++) {
					sheet.autoSizeColumn(i);
				}

			} else {
				log.info("Brak wynikow");
			}

			// Zapis
			response.setContentType("application/vnd.ms-excel");
			response.addHeader("Content-Disposition",
					"attachment; filename=\"eksport.xls\"");
			response.addHeader("6578706f7274", "true");
			os = response.getOutputStream();
			wb.write(os);
			os.flush();
		} finally {
			// The stream is closed even when writing fails.
			if (os != null) {
				os.close();
				os = null;
			}
		}
	}

	/**
	 * Chooses the cell kind from the type. A value that cannot be parsed as an integer or float
	 * throws to the caller, while a date that cannot be parsed falls back to text.
	 */
	private void writeCell(final String rawValue, final String type,
			final HSSFCell cell, final HSSFCellStyle dateCellStyle,
			final String[] datePatterns) {
		if (StringUtils.isBlank(rawValue)) {
			// Tworzymy cele proforma, aby puste cele mogly zachowac style
			cell.setCellValue(new HSSFRichTextString(
					escapeExcelColumnValue(rawValue)));
			return;
		}

		if ("integer".equals(type)
				|| "fileVersions.version".equals(type)) {
			cell.setCellValue(Integer.valueOf(rawValue));
		} else if ("float".equals(type)) {
			// A value such as "1 234,5" becomes "1234.5" before it is parsed.
			String value = rawValue.replace(",", ".").replace(" ", "");
			cell.setCellValue(Double.valueOf(value));
		} else if (type.contains("date")) {
			try {
				Date date = DateUtils.parseDate(rawValue, datePatterns);
				cell.setCellValue(date);
				cell.setCellStyle(dateCellStyle);
			} catch (Exception e) {
				cell.setCellValue(new HSSFRichTextString(
						escapeExcelColumnValue(rawValue)));
			}
		} else {
			// Domyslnie jest to tekst
			cell.setCellValue(new HSSFRichTextString(
					escapeExcelColumnValue(rawValue)));
		}
	}

	/**
	 * Trims a column value and replaces tabs with four spaces and carriage
	 * returns with a single space.
	 * 
	 * @param rawValue
	 *            raw column value (may be null)
	 * @return an escaped column value.
	 */
	private String escapeExcelColumnValue(final String rawValue) {
		if (rawValue == null) {
			return "";
		}

		// Tabs and carriage returns are replaced as characters; everything else, such as newlines
		// and backslashes, is kept.
		String escapedValue = StringUtils.trimToEmpty(rawValue);
		escapedValue = StringUtils.replace(escapedValue, "\t", "    ");
		escapedValue = StringUtils.replace(escapedValue, "\r", " ");

		return escapedValue;
	}

	/**
	 * Metoda zwraca wartosc dodatkowej kolumny.
	 * 
	 * @param type
	 *            typ kolumny
	 * @param document
	 *            dokument
	 * @return wartosc kolumny
	 */
	private String getAdditionalColumnValue(final String type,
			final ExtendedDocumentData document) {
		// Unknown types and null dates give "". The formats used here match the first and third
		// datePatterns in doExcelExport, so writeCell turns them back into dates.
		String value = "";
		if ("date".equals(type)) {
			Date date = document.getDate();
			if (date != null) {
				value = DateFormatUtils.format(document.getDate(),
						"yyyy-MM-dd HH:mm:ss");
			}
		} else if ("owner".equals(type)) {
			value = document.getOwner();
		} else if ("fileVersions.version"
				.equals(type)) {
			value = document.getFileVersions().getVersion().toString();
		} else if ("state".equals(type)) {
			value = document.getState();
		} else if ("fileVersions.checkout_date".equals(type)) {
			Date checkout = document.getFileVersions().getCheckout_date();
			if (checkout != null) {
				value = DateFormatUtils.format(document.getFileVersions()
						.getCheckout_date(), "yyyy-MM-dd");
			}
		} else if ("fileVersions.checkout_user".equals(type)) {
			value = document.getFileVersions().getCheckout_user();
		} else if ("fileVersions.comment".equals(type)) {
			value = document.getFileVersions().getComment();
		} else if ("org_name".equals(type)) {
			value = document.getOrg_name();
		}
		return value;
	}
}
