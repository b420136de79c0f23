/*
 * Stores one user's table sort settings for a given activity, process and table, then answers with
 * a JSON status message. The request parameters and the session username fill a SortInfo record,
 * which SortInfoService saves or updates. Status 0 means success. Status -1 means failure and
 * comes with a readable message and the exception text.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.database.sortInfo.SortInfo;
import com.talrarex.CUF.database.sortInfo.SortInfoDaoImpl;
import com.talrarex.CUF.database.sortInfo.SortInfoService;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SaveSortInfo extends HttpServlet {

    public static Logger log = Logger.getLogger(SaveSortInfo.class);
    private static final long serialVersionUID = 1L;

    public SaveSortInfo() {
        super();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.trace("************************* SaveSortInfo ****************************");
        String activityId = req.getParameter("activityId");
        String processId = req.getParameter("processId");
        String tableId = req.getParameter("tableId");
        String sortData = req.getParameter("sortData");
        // getSession() creates a session when none exists, so an anonymous caller gets a null
        // userId here rather than an exception.
        String userId = (String) req.getSession().getAttribute("username");

        log.trace("activityId: " + activityId);
        log.trace("porcessId: " + processId);
        log.trace("tableId: " + tableId);
        log.trace("sortData: " + sortData);
        log.trace("userId: " + userId);

        SortInfoService sis = new SortInfoService(new SortInfoDaoImpl());
        SortInfo si = new SortInfo();
        si.setActivityId(activityId);
        si.setProcessId(processId);
        si.setTableId(tableId);
        si.setSortData(sortData);
        si.setUserId(userId);
        JsonMessage msg = new JsonMessage();
        try {
            sis.saveOrUpadte(si);
            msg.setStatus(0);
        } catch(Exception e) {
            log.error(e, e);
            msg.setStatus(-1);
            // The error text depends only on whether a user was known. Without one, the message
            // says the user is not logged in. Otherwise it reports an unknown error while saving
            // the configuration.
            if(Tools.isNullOrEmpty(userId)) {
                msg.setErrorMsg("Użytkownik nie jest zalogowany.");
            } else {
                msg.setErrorMsg("Wystąpił nieznany błąd podczas zapisywania konfiguracji.");
            }
            // The raw exception message travels in the data field alongside the user-facing text.
            msg.setData(e.getMessage());
        }
        // The JsonMessage is serialized whether or not the save succeeded, so the client always
        // receives a status.
        Gson gson = new Gson();
        PrintWriter pw = resp.getWriter();
        pw.print(gson.toJson(msg));
    }
}
