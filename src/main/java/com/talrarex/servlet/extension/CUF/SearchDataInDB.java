/*
 * Runs a database search described entirely by request parameters and hands the rows to a JSP for
 * display. Up to four column/value pairs are passed to GetDataFromProcess.getAllData, together
 * with a table name, a condition and extra text. Before that, '*' wildcards in the values are
 * turned into '%'. The resulting DataInfo list and the destination parameter are stored as request
 * attributes, and the request is forwarded to searchedData.jsp. Any failure ends in HTTP 500 if
 * the response is not yet committed.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.DataInfo;
import com.talrarex.CUF.util.extension.GetDataFromProcess;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This Servlet method search data from database and display searched data from
 * database
 */
public class SearchDataInDB extends HttpServlet {

    public static Logger log = Logger.getLogger(SearchDataInDB.class);
    private static final long serialVersionUID = 1L;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public SearchDataInDB() {
        super();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.trace("************ SearchDataInDB Servlet ************");
        // get parameters from request
        String sParam1 = request.getParameter("param1");
        String sParam2 = request.getParameter("param2");
        String sParam3 = request.getParameter("param3");
        String sParam4 = request.getParameter("param4");
        String sValue1 = request.getParameter("value1");
        String sValue2 = request.getParameter("value2");
        String sValue3 = request.getParameter("value3");
        String sValue4 = request.getParameter("value4");
        String sTableName = request.getParameter("tableName");
        String sCondition = request.getParameter("condition");
        String sOther = request.getParameter("other");
        // searchDo carries the activity and process ids joined by '&', for example A1&P7.
        String sActAndProc = request.getParameter("searchDo");
        
        String sActivityId = "";
        String sProcessId = "";
        
        // Splitting A1&P7 gives activity A1 and process P7. A1 alone leaves the process id empty,
        // and a missing parameter leaves both empty. These ids are only logged here.
        if(sActAndProc != null && sActAndProc.length()>0){
            String[] asActAndProc = sActAndProc.split("&");
            sActivityId = asActAndProc[0];
            if(asActAndProc.length > 1){
                sProcessId = asActAndProc[1];
            }
        }
        
        log.debug("ProcessId: " + sProcessId + "; ActivityId: " + sActivityId );

        try {
            // replace '*' with '%', beacuse in SQL standard '*' is not
            // respecting in where statement
            sValue1 = CUFTools.changeParamSearch(sValue1, "*", "%");
            sValue2 = CUFTools.changeParamSearch(sValue2, "*", "%");
            sValue3 = CUFTools.changeParamSearch(sValue3, "*", "%");
            sValue4 = CUFTools.changeParamSearch(sValue4, "*", "%");

            // destination is not used by the search. It is only handed through to the JSP.
            String destination = request.getParameter("destination");
            // Names and values are passed by position, so paramN always pairs with valueN. The
            // first two arguments are fixed at 0.
            ArrayList<DataInfo> alResult = GetDataFromProcess.getAllData(0, 0, sParam1, sParam2, sParam3, sParam4, sValue1, sValue2, sValue3, sValue4, sTableName, sCondition, sOther);

            // Set the result into request object and forward the request
            // object to jsp to present the user list
            request.setAttribute("userList", alResult);
            // The JSP reads the rows under the attribute name userList and receives destination
            // unchanged from the request.
            request.setAttribute("destination", destination);
            try {
                // Forward to the searched data view with the request and response
                // object
                String nextJSP = "/pages/CUF/searchedData.jsp";
                RequestDispatcher dispatcher = request
                        .getRequestDispatcher(nextJSP);
                dispatcher.forward(request, response);
            } catch (Exception ex) {
                System.out.println("Exception the when reading or writing the request object");
                ex.printStackTrace();
                // sendError is allowed only before the response is committed. If the JSP already
                // wrote output, the failure is only printed.
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Covers failures before the forward, such as in the search itself, with the same 500
            // reply.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    @Override
    public String getServletInfo() {
        return "This is my default servlet created by Eclipse";
    }

    /**
     * No initialization is needed. The servlet keeps no state besides the static logger.
     */
    @Override
    public void init() throws ServletException {
    }
}
