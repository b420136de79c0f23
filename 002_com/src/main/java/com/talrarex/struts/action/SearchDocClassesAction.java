/*
 * Runs a search over the documents of one document class and either renders a paged, sortable
 * result page or streams the hits as an Excel workbook. execute first picks the search form. For
 * source "task" it rebuilds the form lines from a "values" parameter, or from the copy kept in the
 * session. For any other source it uses the submitted form or the one stored in the session. It
 * then reads the displaytag paging, export and sort parameters, checks the user's rights and
 * builds a DocumentSearch. From there it either hands off to doExcelExport or stores the results
 * in request and session attributes and chooses a forward. doExcelExport fills cells through
 * writeCell, getAdditionalColumnValue and escapeExcelColumnValue.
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
import java.util.Locale;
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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.ParamEncoder;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Action class to search files for a given document class.
 */
public class SearchDocClassesAction extends Action{
    /**
     * Shared by every instance and every request; it is used only for debug traces and for logging
     * caught exceptions.
     */
    public static Logger log = Logger.getLogger(SearchDocClassesAction.class);
    /**
     * Instance fields, not per-request state: once set on an instance, m_bInternalAction forces
     * the body-only forward for every call that instance serves.
     */
    public boolean m_bInternalAction = false;

    //internal action to change the document
    public boolean m_bChangeDocumentAction = false;

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        log.debug("******************************SearchDocClassesAction********************");
        // getSession(false) never creates a session, so a request without one goes straight to the
        // welcome forward.
        HttpSession session = request.getSession(false);
    	if (session != null && session.getAttribute("username") !=null)
        {
            String sUserName = (String) session.getAttribute("username");
            String source = (String) request.getParameter("source");
            Locale currentLocale = LocaleContextHolder.getLocale();
            I18NCustom custom = new I18NCustom(currentLocale);
            new DBManagement();

            String sDocClassId = "";
            boolean bInternalAction = false;
            boolean bRewriteIdxFromDocToProcess = false;
            VariableListForm[] variableListForm = null;
            DynaActionForm searchVariableForm = null;
            // With the change-document flag set, the submitted form is ignored and
            // searchVariableForm can only come from the session in the non-task branch.
            if(!m_bChangeDocumentAction)
            	searchVariableForm =(DynaActionForm)form;
            String activityId = "";
            String processId = "";
            String docclassId = "";
            // Sort column and order stay 0 unless the sort parameters below parse.
            int iSortColumnNr = 0;
            int iSortOrderType = 0;
            //sprawdzenie czy ta akcja nie zostala wywolana przez akcje dodajaca dokument do procesu
            if(source != null && source.compareToIgnoreCase("task") == 0)
            {
                // Polls every 100 ms until AddDocumentToProcessAction.bDocumentAdded turns true or
                // more than 6000 ms have passed, so a task-sourced search waits at most about six
                // seconds and then continues either way.
                try
				{
                    Date dt = new Date();
                	while(AddDocumentToProcessAction.bDocumentAdded == false)
                	{
                		Date dt2 = new Date();
                		if((dt2.getTime() - dt.getTime()) > 6000)
                			break;
                		Thread.sleep(100);
                	}
				}
				catch (InterruptedException e)
				{
					log.error(e.getMessage(), e);
				}
                activityId = (String) request.getParameter("activityId");
                processId = (String) request.getParameter("processId");

        		variableListForm = (VariableListForm[])searchVariableForm.get("lines");

                String values = request.getParameter("values");
                // A request that carries values stores them in the session, so later paging or
                // sort calls without the parameter reuse the last set.
                if(values == null)
                {
                	values = (String)session.getAttribute("searchDocClassValues");
                }
                else
                {
                	session.setAttribute("searchDocClassValues", values);
                }
                values = Tools.decodeUTF8String(values);

                docclassId = request.getParameter("docclassId");
                // Without a class id there is nothing to search, so no forward is returned.
                if(docclassId == null || docclassId.compareTo("") == 0)
                	return null;

                variableListForm[0].VarName = "DocClassId";
                variableListForm[0].VarValue = docclassId;

                Map<String, String> mMapping = new LinkedHashMap<String, String>();
                try
				{
					// The separators are the URL-encoded forms "%26" and "%3D". For example,
					// "12%3Dabc%2613%3Ddef" maps 12 to abc and 13 to def. "12%3D" splits to a
					// single part and is skipped here, then gets an empty value from the loop
					// below.
					String[] sSets = values.split(URLEncoder.encode("&", "UTF-8") );
					for(int i=0; i<sSets.length; i++)
					{
						String[] sSet = sSets[i].split(URLEncoder.encode("=", "UTF-8"));
						if(sSet.length == 2)
							mMapping.put(sSet[0], sSet[1] );
					}
				}
				catch (UnsupportedEncodingException e)
				{
					log.error(e.getMessage(), e);
				}

				//uzupelnienie mapowania o indeksy klasy, ktorych brak w przekazanych wartosciach
        		java.util.List<IndexTable> lIndecies = DBManagement.GetAllIndecies(docclassId);
        		for(IndexTable indexTable : lIndecies)
        		{
					if(mMapping.containsKey(indexTable.getId().toString()))
						continue;
					mMapping.put(indexTable.getId().toString(), "");
				}

        		String[] sMappingKeys = new String[mMapping.size()];
				// Given a presized array, toArray fills and returns it, so the keys keep the map's
				// insertion order.
				sMappingKeys = mMapping.keySet().toArray( sMappingKeys );
				for (int y = 0; y < sMappingKeys.length; y++)
				{
					String sVariableName = sMappingKeys[y];
					// Keys are index ids in string form; the index is looked up only for its type.
					IndexTable index = DBManagement.getIndex(sVariableName);

					variableListForm[y+1].VarID = sVariableName;
					variableListForm[y+1].VarName = sVariableName;
					//zaznaczamy pierwsze 5
					if(y<5 )
						variableListForm[y+1].VarShow = "on";
					else
						variableListForm[y+1].VarShow = "";
					variableListForm[y+1].VarType = index.getIndexType();
					variableListForm[y+1].VarValue = mMapping.get(sVariableName);
				}

            }
            else
            {
            	// Source "search" means a fresh search on the submitted form. Any other source
            	// reuses the form saved in the session by a previous call and marks the call
            	// internal, which selects the body-only forward.
            	if(source != null && source.compareToIgnoreCase("search") == 0)
            		bInternalAction = false;
            	else //internal action, when using ajax
                {
                	DynaActionForm searchVariableForm1 = (DynaActionForm) session.getAttribute("searchBeanDocClass");
                    if(searchVariableForm1!=null)
                    {
                        searchVariableForm = searchVariableForm1;
                        bInternalAction = true;
                    }
                }

        		variableListForm = (VariableListForm[])searchVariableForm.get("lines");
            }
            //sprawdzenie czy w polu klasy jest dobra wartosc
            if(variableListForm.length > 0 )
            {
                // The first line must name DocClassId; otherwise the form is not a class search
                // and no forward is returned. With an empty lines array, sDocClassId stays "".
                if(variableListForm[0].VarName.compareToIgnoreCase("DocClassId") != 0)
                	return null;
                sDocClassId = variableListForm[0].VarValue;
            }
            //sprawdzamy czy ma byc robiony export
            boolean bExport = false;

            int iMaxPageSize = 0;
            int iOffset = 0;
            int iPageNr = 0;
            // The page size comes from the user's own setting and is also the offset step.
            int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName); //tu pobierz dla uzytkownika

        	try
			{
        		// ParamEncoder yields displaytag's encoded parameter names for the table ids
        		// "task" and "group"; the "task" name is tried first and "group" only when it is
        		// empty.
        		String pageNr = (new ParamEncoder("task")).encodeParameterName("p");
        		String sVal = request.getParameter(pageNr);
        		if(Tools.isNullOrEmpty(sVal))
        		{
            		pageNr = (new ParamEncoder("group")).encodeParameterName("p");
            		sVal = request.getParameter(pageNr);
        		}
        		log.debug("pageNr:"+pageNr);
        		log.debug("sVal:"+sVal);
				// A missing parameter makes parseInt throw, so paging is skipped with offset 0.
				// Page 3 with a page size of 20 gives offset 40; page 0 would give -20, which is
				// clamped to 0.
				iPageNr = Integer.parseInt(sVal);
				iOffset = (iPageNr-1) * iPageSize;
				if(iOffset < 0)
					iOffset = 0;
				// Any paging request is treated as internal and gets the body-only forward.
				bInternalAction = true;
			}
			catch (Exception e)
			{
				//zakladamy jesli cos sie zle stalo to nie ma paging
				log.debug("Blad, Brak paging");
			}
			try
			{
        		String exportType = (new ParamEncoder("task")).encodeParameterName("e");
        		String sVal = request.getParameter(exportType);
        		if(Tools.isNullOrEmpty(sVal))
        		{
        			exportType = (new ParamEncoder("group")).encodeParameterName("e");
        			sVal = request.getParameter(exportType);
        		}
        		log.debug("exportType:"+exportType);
        		log.debug("sVal:"+sVal);
				// Any export value, whatever its type, switches the search into export mode.
				if(sVal != null)
				{
					//oznaczenie ze plik ma byc eksportowany do pliku a nie na strone
					bExport = true;
				}
			}
			catch (Exception e)
			{
				log.debug("Blad, brak exportu");
			}
			//sortowanie
			try
			{
        		String sOrder = (new ParamEncoder("task")).encodeParameterName("o");
        		String sOrderVal = request.getParameter(sOrder);
        		if(Tools.isNullOrEmpty(sOrderVal))
        		{
        			sOrder = (new ParamEncoder("group")).encodeParameterName("o");
        			sOrderVal = request.getParameter(sOrder);
        		}
        		String sSortColumnNr = (new ParamEncoder("task")).encodeParameterName("s");
        		String sSortColumnNrVal = request.getParameter(sSortColumnNr);
        		if(Tools.isNullOrEmpty(sSortColumnNrVal))
        		{
        			sSortColumnNr = (new ParamEncoder("group")).encodeParameterName("s");
        			sSortColumnNrVal = request.getParameter(sSortColumnNr);
        		}
        		log.debug("sOrder:"+sOrder);
        		log.debug("sOrderVal:"+sOrderVal);
				// The order type is assigned before the column is parsed, so if the column
				// parameter is missing the exception keeps iSortOrderType set and leaves
				// iSortColumnNr at 0.
				if(sOrderVal != null)
				{
					bInternalAction = true;
					iSortOrderType = Integer.parseInt(sOrderVal)	;
					iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
				}
			}
			catch (Exception e)
			{
				log.debug("Blad, brak sort");
			}
			log.debug("iPageNr:"+iPageNr+ ", iOffset"+iOffset + ", iSortOrderType"+iSortOrderType + ", iSortColumnNr"+iSortColumnNr);

			// Fetches every index of the class, so that the shown columns can be matched by id.
			java.util.List<IndexTable> lIndecies = DBManagement.GetAllIndecies(sDocClassId);
			List<IndexTable> lShowIndecies = new ArrayList<IndexTable>();
			// Starts at 1 to skip the class id line and stops at the first line without a name, so
			// any lines after such a gap are ignored.
			for(int i=1; i<variableListForm.length; i++)
			{
				String sName = variableListForm[i].getVarName();
				if(sName == null)
					break;
				if(variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0)
				{
					for(int j=0; j<lIndecies.size(); j++)
					{
						IndexTable indexTable = (IndexTable)lIndecies.get(j);
						if(indexTable.getId().toString().compareTo(sName) == 0)
						{
							// Replaces the index name on the shared IndexTable object with its
							// translation, which then serves as the column header on the page and
							// in Excel.
							indexTable.setIndexName(custom.getString(indexTable.getIndexName()));
							lShowIndecies.add(indexTable);
							break;
						}
					}
				}
			}

			//prawa dostepu (skasowac, modyfikowac, ...)
			long lRightsDelete = Authorization.CheckRight("System.Archive.DocClasses."+
	                sDocClassId+".delete", sUserName, false);
        	// A right value of 0 counts as granted, as the canDelete and canPrint attributes below
        	// show.
        	long lRightsModify = Authorization.CheckRight("System.Archive.DocClasses."+
                    sDocClassId+".modify", sUserName, false);
        	long lRightsPrint = Authorization.CheckRight("System.Archive.DocClasses."+
	                sDocClassId+".printing", sUserName, false);

        	// Packs delete and modify into one number: (delete+1) + (modify+1)*4. Both granted
        	// gives 1+4=5; delete 1 with modify 0 gives 2+4=6.
        	long lAllRights = lRightsDelete + 1;
        	lAllRights += (lRightsModify + 1) * 4;

    		// Passed in empty and filled only by buildFromDynaForm. Each entry holds a column type
    		// at [0] and a header at [1], both used in the Excel export.
    		List<String[]> additionalCols = new ArrayList<String[]>();
        	DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(
            	searchVariableForm, sUserName, lAllRights, iSortOrderType, iSortColumnNr, iPageSize, iOffset, bExport, additionalCols);
        	// Adds the indexes table id and the file version as extra sort keys, so rows that tie
        	// on the chosen column still come out in a fixed order.
        	documentSearch.addOrder(0, String.format("%s.id", documentSearch.getIndexesTableName()));
        	documentSearch.addOrder(0, "pm_file_versions.version");

    		// The total hit count drives the pager; it is taken before the export override below.
    		iMaxPageSize = documentSearch.count();
    		if(bExport == true)
    		{
    			iOffset = 0;
    			// For export, the page size reported to the page becomes the total hit count.
    			iPageSize = iMaxPageSize;
    		}

            boolean bExcelExport = false;
            try{
                DisplaytagExportController dec = new DisplaytagExportController();
                // Only the "task" table's export parameter is checked here. A failed Excel export
                // answers with an error; any other failure is logged and the result page is rendered.
                String exportTypeParamName = (new ParamEncoder("task")).encodeParameterName("e");
                String exportType = (String)request.getParameter(exportTypeParamName);
                if(exportType != null)
                {
                    // The built-in workbook export runs only when the requested media is
                    // displaytag's Excel code and the UseSystemArchiveExcelExport option is on.
                    // Otherwise rendering continues, with bExport already set from the export
                    // parameter.
                    if( exportType.equalsIgnoreCase(String.valueOf(MediaTypeEnum.EXCEL.getCode())) )
                    {
                        if(dec.checkOption("UseSystemArchiveExcelExport")){
                            bExcelExport = true;
                            doExcelExport(documentSearch, lShowIndecies, additionalCols, response);
                            return null;
                        }
                    }
                }
            } catch(Exception ex){
                log.error(ex.getMessage(), ex);
                // The flag is set before doExcelExport, so a failure inside the export returns
                // HTTP 500, provided the response is not yet committed. Failures before that point
                // only get logged.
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

            if(docclassId == "")
            	docclassId = variableListForm[0].VarValue;
        	DocClassTable docClassTable = DBManagement.getDocClass(docclassId);
        	String archiveName = docClassTable.getDocClassName();
        	request.setAttribute("archiveName", custom.getString(archiveName));
        	// Runs the search, reading one page unless export mode asked for all hits.
        	List<ExtendedDocumentData> lDocuments = documentSearch.list();

            if(source != null && source.compareToIgnoreCase("task") == 0)
            {
            	// Tags each hit with the task's activity and process ids so the task result page
            	// can link them.
            	for(int i=0; i<lDocuments.size(); i++)
            	{
            		DocumentData document = lDocuments.get(i);
            		document.setSActivityId(activityId);
            		document.setSProcessId(processId);
            	}
            }

            // checking if indexes are rewritten from the document to the process
            List<ActionTable> atList = new ArrayList<ActionTable>();
            // The flag turns true if any ADD_DOCUMENT_TO_PROCESS action of the class uses the
            // rewrite handler. An action that throws is logged and skipped.
            atList.addAll(DBManagement.GetActionsByType(docclassId, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS));
            for (ActionTable at : atList) {
                try {
                    if(at.getHandlerType().compareTo(DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS) == 0) {
                        bRewriteIdxFromDocToProcess = true;
                        break;
                    }
                } catch(Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

        	if(lRightsDelete == 0)
        		request.setAttribute("canDelete", "TRUE");
        	else
        		request.setAttribute("canDelete", "FALSE");
        	if(lRightsPrint == 0)
        		request.setAttribute("canPrint", "TRUE");
        	else
        		request.setAttribute("canPrint", "FALSE");
            request.setAttribute("alDocuments", lDocuments);
            request.setAttribute("docclassId", docclassId);
            request.setAttribute("alIndecies", lShowIndecies);
            request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
            request.setAttribute("iPageSize", new Integer(iPageSize).toString());
            // Sort state and the form are kept in the session; the stored form is what a later
            // call without source "search" reuses.
            session.setAttribute("searchDocClassSortColumn", iSortColumnNr);
            session.setAttribute("searchDocClassSortOrder", iSortOrderType);
            //zeby byala swierza w sesji
            session.setAttribute("searchBeanDocClass", searchVariableForm);
            // The full hit list is kept in the session for data export.
            session.setAttribute("lDocuments", lDocuments); //dla eksportu danych

            // The page always receives "task" as its source, whatever the incoming source was.
            request.setAttribute("source", "task");
            request.setAttribute("bRewriteIdxFromDocToProcess", bRewriteIdxFromDocToProcess);

            request.setAttribute("additionalCols", additionalCols.toArray());

            if(m_bInternalAction)
            	bInternalAction = true;
            request.setAttribute("auditSuccess", true);
            // Forward priority: a task source first, then an internal or ajax call for the body
            // only, else the full result page.
            if(source!=null && source.compareToIgnoreCase("task") == 0)
                return mapping.findForward("showSearchDocClassesResultForTask");
            else if(bInternalAction)
                return mapping.findForward("showSearchDocClassesResultBody"); //only a whole document body will be sent
            else
                return mapping.findForward("showSearchDocClassesResult");
        }
        // Reached only without a session or username.
        return mapping.findForward("welcome");
    }

    /**
     * Runs the search again, writes a header row of "Lp.", the shown index names and the
     * additional column headers, then one row per hit, and streams the result as an xlsx
     * attachment. Any exception is rethrown to execute, which answers with HTTP 500.
     */
    private void doExcelExport(DocumentSearch documentSearch, List<IndexTable> lShowIndecies, List<String[]> additionalCols, HttpServletResponse response) throws Exception {
        int iSize = 0;

        SXSSFWorkbook wb = null;
        Sheet sheet = null;
        Row row = null;
        Cell cell = null;

        CellStyle headerStyle = null;
        Font bold = null;
        CellStyle dateCellStyle = null;

        int iIterations = 0;
        int iPageSize = 1000;

        int rowNum = 0;
        int colNum = 0;
        int noOfColumns = 0;

        ServletOutputStream os = null;

        try {
            // Keeps 200 rows in memory and spills older rows to compressed temp files; dispose in
            // the finally block removes those files even when writing fails.
            wb = new SXSSFWorkbook(200);
            wb.setCompressTempFiles(true);
            sheet = wb.createSheet("-");

            headerStyle = wb.createCellStyle();
            headerStyle.setFillPattern((short) 2);
            headerStyle.setFillBackgroundColor((short) 54);

            bold = wb.createFont();
            bold.setBoldweight(Font.BOLDWEIGHT_BOLD);
            bold.setColor((short) 9);

            headerStyle.setFont(bold);

            dateCellStyle = wb.createCellStyle();
            DataFormat dataFormat = wb.createDataFormat();
            dateCellStyle.setDataFormat(dataFormat.getFormat("yyyy-MM-dd"));

            // DateUtils.parseDate tries these patterns in order, so both timestamps and plain
            // dates are accepted.
            String[] datePatterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

            List<ExtendedDocumentData> lDocuments = documentSearch.list();

            // With no hits, the workbook is still sent, containing an empty sheet without a header
            // row.
            if (CollectionUtils.isNotEmpty(lDocuments)) {

                iSize = lDocuments.size();

                log.info("Ilosc wynikow: " + iSize);

                row = sheet.createRow(rowNum++);

                cell = row.createCell(colNum++);
                cell.setCellValue(new XSSFRichTextString("Lp."));
                cell.setCellStyle(headerStyle);

                for(IndexTable index : lShowIndecies) {

                    cell = row.createCell(colNum++);
                    cell.setCellValue(new XSSFRichTextString(index.getIndexName()));
                    cell.setCellStyle(headerStyle);
                }

                for(String[] additionalCol : additionalCols){
                    cell = row.createCell(colNum++);
                    cell.setCellValue(new XSSFRichTextString(additionalCol[1]));
                    cell.setCellStyle(headerStyle);
                }

                // getLastCellNum returns the last cell index plus one, which here equals the
                // header column count.
                noOfColumns = row.getLastCellNum();

                // Walks the list in batches of 1000. For 2500 hits, batches 0, 1 and 2 cover
                // indexes 0–999, 1000–1999 and 2000–2499, with one log line per batch.
                while(iIterations * iPageSize < iSize ) {
                    for (int i = iIterations * iPageSize; i < iIterations * iPageSize + iPageSize && i < iSize; i++) {

                        ExtendedDocumentData document = lDocuments.get(i);

                        row = sheet.createRow(rowNum++);
                        colNum = 0;

                        cell = row.createCell(colNum++);
                        // rowNum has already moved past this row, so the first data row, sheet row
                        // 1, is numbered 1.
                        cell.setCellValue(rowNum - 1);

                        List<IndexData> indeciesData = document.getAlIndecies();

                        for(IndexTable index : lShowIndecies) {

                            // The cell is created even when the document has no value for this
                            // index, so the columns stay aligned with the header.
                            cell = row.createCell(colNum++);

                            for(IndexData indexData : indeciesData) {
                                // Matches by id, comparing the long value of the index id.
                                if(indexData.getId() == index.getId().longValue() ) {
                                    writeCell(indexData.getValue(), index.getIndexType(), cell, dateCellStyle, datePatterns);
                                    break;
                                }
                            }
                        }

                        for(String[] additionalCol : additionalCols){
                            cell = row.createCell(colNum++);
                            String type = additionalCol[0];
                            // The column type at [0] both selects the document value and decides
                            // how writeCell types the cell.
                            String value = getAdditionalColumnValue(type, document);
                            writeCell(value, type, cell, dateCellStyle, datePatterns);
                        }
                    }

                    iIterations++;

                    log.info("Iteracja: " + iIterations);
                }

                for(int i = 0; i <= noOfColumns; i++){
                    sheet.autoSizeColumn(i);
                }
            }
            else {
                log.info("Brak wynikow");
            }

            // Headers are set only after the workbook is built and before the output stream is
            // opened.
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.addHeader("Content-Disposition", "attachment; filename=\"eksport.xlsx\"");
            response.addHeader("6578706f7274", "true");

            os = response.getOutputStream();
            wb.write(os);

            os.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            // dispose runs whether writing succeeded or failed.
            if(wb != null) {
                wb.dispose();
            }
            try {
                if(os != null) {
                    os.close();
                }
            } catch (Exception e){
                throw e;
            }
        }
    }

    /**
     * Chooses the cell type from the column type. A blank value becomes an empty text cell.
     * "integer" and version values go through Integer.valueOf, which throws on non-numeric text
     * and so aborts the export.
     */
    private void writeCell(String value, String type, Cell cell, CellStyle dateCellStyle, String[] datePatterns){

        if(StringUtils.isBlank(value)){
            cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
            return;
        }

        if("integer".equals(type) || "fileVersions.version".equals(type)) {
            cell.setCellValue(Integer.valueOf(value));

        } else if("float".equals(type)) {

            // Accepts comma decimals and space-grouped thousands: "1 234,5" becomes "1234.5",
            // which is written as 1234.5.
            value = value.replace(",", ".").replace(" ", "");
            cell.setCellValue(Double.valueOf(value));
        } else if(type.contains("date")) {
            try {
                Date date = DateUtils.parseDate(value, datePatterns);
                cell.setCellValue(date);
                cell.setCellStyle(dateCellStyle);
            } catch(Exception e) {
                cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
            }
        } else {
            cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
        }
    }

    private String escapeExcelColumnValue(String rawValue) {
        if (rawValue == null) {
            return "";
        }

        // A tab is replaced with four spaces and a carriage return with one space. Everything
        // else, such as newlines, is kept. For example, "a<tab>b" becomes "a    b".
        rawValue = StringUtils.trimToEmpty(rawValue);
        // Trimming runs first, so a tab at either end is removed rather than turned into spaces.
        rawValue = StringUtils.replace(rawValue, "\t", "    ");
        rawValue = StringUtils.replace(rawValue, "\r", " ");
        return rawValue;
    }

    /**
     * Returns "" for an unknown type or a missing date. The formats used here match the export's
     * date patterns, so writeCell turns these values back into real date cells. A null owner,
     * state or comment becomes an empty cell through writeCell's blank handling.
     */
    private String getAdditionalColumnValue(String type, ExtendedDocumentData document) {
        String value = "";

        if("date".equals(type)){
            Date date = document.getDate();
            if(date != null){
                value = DateFormatUtils.format(document.getDate(), "yyyy-MM-dd HH:mm:ss");
            }
        }
        else if("owner".equals(type)){
            value = document.getOwner();
        }
        else if("fileVersions.version".equals(type)){
            // The version is turned into text here and parsed back into an integer by writeCell.
            value = document.getFileVersions().getVersion().toString();
        }
        else if("state".equals(type)){
            value = document.getState();
        }
        else if("fileVersions.checkout_date".equals(type)){
            Date checkout = document.getFileVersions().getCheckout_date();
            if(checkout != null) {
                // Only the day is kept for the checkout date, while the document date above keeps
                // the time to the second.
                value = DateFormatUtils.format(document.getFileVersions().getCheckout_date(), "yyyy-MM-dd");
            }
        }
        else if("fileVersions.checkout_user".equals(type)){
            value = document.getFileVersions().getCheckout_user();
        }
        else if("fileVersions.comment".equals(type)){
            value = document.getFileVersions().getComment();
        }
        else if("org_name".equals(type)){
            value = document.getOrg_name();
        }

        return value;
    }
}
