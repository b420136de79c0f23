/*
 * Handles a position search. It takes the search criteria from the submitted form, or, for
 * display-table paging, sorting and export links, from the copy kept in the session. It turns '*'
 * wildcards into '%' and queries the position finder one page at a time. setupPages must run
 * before the query because it writes the offset, page size, export flag and sorter into instance
 * fields that execute then reads. For an export the query is repeated from offset zero with the
 * total count as the limit, so every matching row is returned. The results are converted to
 * PositionInfo rows and put on the request together with the page-size figures for the view.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.struts.form.SearchPositionForm;
import com.talrarex.util.PositionInfo;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.springframework.context.i18n.LocaleContextHolder;

public class SearchPositionAction extends Action
{
    public static Logger log = Logger.getLogger(SearchPositionAction.class);
    /**
     * Row offset of the current page, computed by setupPages from the page parameter and the page
     * size.
     */
    private int start;
    /**
     * Rows per page, taken from the user's own page-size setting; for an export it is raised to
     * the total count.
     */
    private int limit;
    /**
     * Stays null until setupPages first reaches the sort step; after that it is replaced whenever
     * a non-blank sort column is chosen.
     */
    private Sorter sorter = null;

    /**
     * Total number of matches reported by the first query, passed to the view as iMaxPageSize.
     */
    private int iMaxPageSize;
    /**
     * True when the request carries the display-table export parameter; set by setupPages.
     */
    private boolean bExport;

    /**
     * Synchronized because the paging and sort values pass from setupPages to the query through
     * instance fields, so two requests running this action at once would otherwise read each
     * other's values. Any exception is logged and the request still goes to showNewPositions, with
     * whatever attributes were set before the failure.
     */
    @Override
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response)
    {
        log.debug("******************************SearchPositionAction********************");
        I18Nxpdl xpdlI18n = new I18Nxpdl(request);
        I18NCustom customi18n = new I18NCustom(LocaleContextHolder.getLocale());
        try
        {
            HttpSession session = request.getSession(false);
            if (session != null && session.getAttribute("username") != null )
            {
                String sUserName = (String)session.getAttribute("username");

                SearchPositionForm searchPositionForm =  (SearchPositionForm)form;
                // Display-table links resend only the paging, sorting and export parameters, not
                // the search fields. The criteria are therefore restored from the form saved in
                // the session by the previous search; if none was saved, the form is null and
                // every criterion stays null.
                if(request.getParameter("sourceDisplayTag") != null
                        && request.getParameter("sourceDisplayTag").trim().compareTo("true") == 0)
                {
                    searchPositionForm = (SearchPositionForm)session.getAttribute("searchPositionForm");
                }
                else
                {
                    session.setAttribute("searchPositionForm", searchPositionForm);
                }
                
                PositionFinder ps = FinderFactory.getPositionFinder();
                ServiceFactory.getStructureService();
                setupPages(request, sUserName);
                CountedResult<Position> positions = null;
				String positionName = null, positionSymbol = null, higherPositionName = null, ouName = null;

                if(searchPositionForm!=null)
				{
					// A '*' typed by the user becomes '%'; StringUtils.replace returns null for a
					// null field, so a missing criterion stays null.
					positionName = StringUtils.replace(searchPositionForm.getSearchPositionName(),"*","%");
					positionSymbol = StringUtils.replace(searchPositionForm.getSearchPositionSymbol(),"*","%");
					higherPositionName = StringUtils.replace(searchPositionForm.getSearchPositionHigherPosition(),"*","%");
					ouName = StringUtils.replace(searchPositionForm.getSearchPositionOrganizationalUnit(),"*","%");
				}
				
				positions = ps.find(positionName, positionSymbol, higherPositionName, ouName,
                        start, limit, sorter);

                // Example: 57 matches and a page size of 20. A normal request returns one page of
                // up to 20 rows and reports 57; an export sets limit to 57 and fetches all rows
                // from offset 0.
                iMaxPageSize =  (int)positions.getTotal();
                if (bExport)
                {
                    limit = iMaxPageSize;
                    positions = ps.find(positionName, positionSymbol, higherPositionName, ouName,
                            0, limit, sorter);
                }
                List<PositionInfo> positionsInfo = PositionInfo.convertFromPositions(positions.getData(), customi18n);
                
                // For an export iPageSize equals iMaxPageSize, so the view shows everything as one
                // page.
                request.setAttribute("iPageSize", String.valueOf(limit));
                request.setAttribute("iMaxPageSize", String.valueOf(iMaxPageSize));
                request.setAttribute("positionsInfo", positionsInfo);
                request.setAttribute("auditSuccess", true);
            }
            else
            {
            	// do logowania
                return mapping.findForward("welcome");
            }
            
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        return mapping.findForward("showNewPositions");
    }

    /**
     * Reads the display-table parameters of the table with id "group" (p page number, e export, o
     * order, s sort column) and stores offset, limit, export flag and sorter in the fields. Each
     * block has its own catch, so a malformed value is logged and the later blocks still run.
     */
    public void setupPages(HttpServletRequest request, String userName)
    {
        int iPageNr = 0;
        int iSortColumnNr = 0;
        int iSortOrderType = 0;
        String sSortColumnName = "";
        start = 0;
        String pageNr;
        String sExportType;
        String sOrder;
        String sSortColumnNr;
        String sSortColumnNrVal;
        String sVal;
        String sOrderVal;

        limit = UsersManagement.getUserDefinedPageSize(userName);

        //OBSŁUGA STRONNICOWANIA//
        //FIXME: przydalaoby sie do tego jedno modularne rozwiazanie
        try
        {
        	// ParamEncoder derives the table-specific request parameter name from the table id and
        	// the parameter letter, so these names must match the id used by the display table on
        	// the page.
        	pageNr = new ParamEncoder("group").encodeParameterName("p");
        	log.debug("pageNr:" + pageNr);
            sVal = request.getParameter(pageNr);
            log.debug("sVal:" + sVal);
            if (sVal != null)
            {
                iPageNr = Integer.parseInt(sVal);
            }
            // Display pages are numbered from 1, so page 3 with a limit of 20 gives start 40.
            // Without the parameter iPageNr is 0, and the result of -20 is clamped to 0.
            start = (iPageNr - 1) * limit;
            if (start < 0)
                start = 0;
        }
        catch (Exception e)
        {
            log.debug("Blad, Brak paging");
            log.error(e.getLocalizedMessage(), e);
        }
        bExport = false;
        try
        {
        	sExportType = new ParamEncoder("group").encodeParameterName("e");
            log.debug("exportType:" + sExportType);
            sVal = request.getParameter(sExportType);
            log.debug("exportType param. value: " + sVal);
            // Only the presence of the parameter counts; its value is just logged.
            bExport = sVal != null;
        }
        catch (Exception e)
        {
            log.debug("Blad, brak exportu");
            log.error(e.getLocalizedMessage(), e);
        }

        //OBSŁUGA SORTOWANIA//
        //FIXME: przydalaoby sie do tego jedno modularne rozwiazanie
        try
        {
            sOrder = new ParamEncoder("group").encodeParameterName("o");
            sSortColumnNr = new ParamEncoder("group").encodeParameterName("s");
            log.debug("sOrder:" + sOrder);
            sOrderVal = request.getParameter(sOrder);
            sSortColumnNrVal = request.getParameter(sSortColumnNr);
            log.debug("sOrderVal:" + sOrderVal);
            // Default sort column, so the result is sorted by name even when no sort parameter was
            // sent or the column number is not mapped below.
            sSortColumnName = "name";
            if (sOrderVal != null)
            {
                iSortOrderType = Integer.parseInt(sOrderVal);
                iSortColumnNr = Integer.parseInt(sSortColumnNrVal);

                // Only display columns 1, 2, 4 and 6 map to sortable properties; any other number
                // keeps "name".
                if (iSortColumnNr == 1)
                    sSortColumnName = "name";
                if (iSortColumnNr == 2)
                    sSortColumnName = "symbol";
                if (iSortColumnNr == 4)
                    sSortColumnName = "higherPosition.symbol";
                if (iSortColumnNr == 6)
                    sSortColumnName = "organizationalUnit.symbol";
            }
        }
        catch (Exception e)
        {
            log.debug("Blad, brak sort");
            log.error(e.getLocalizedMessage(), e);
        }

        log.debug("iPageNr: " + iPageNr + ", iOffset: " + start);
        if (StringUtils.isNotBlank(sSortColumnName))
        {
            SortDirection sortDirection = SortDirection.ASC;

            // Order value 1 means descending and anything else ascending; for example, o=1 with
            // s=4 sorts by higher-position symbol in descending order.
            if (iSortOrderType == 1)
                sortDirection = SortDirection.DESC;

            sorter = new Sorter(sSortColumnName, sortDirection);
        }

    }

}
