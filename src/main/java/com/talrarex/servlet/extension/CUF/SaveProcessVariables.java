/*
 * Saves a list of process variables for one workflow activity on behalf of the logged-in user and
 * reports the outcome as a small XML document. GET is handed to doPost, which reads the activity
 * and process ids plus a JSON array of variables, parses it with Gson and passes everything to
 * saveVariables. saveVariables looks up administrator credentials and has a WfActivityManager
 * perform the save under them, naming the session user. A failure in parsing or saving only
 * changes the status from ok to error, and the XML reply is written either way.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class SaveProcessVariables extends HttpServlet { 
    
    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(SaveProcessVariables.class);
    
    /**
     * @see HttpServlet#HttpServlet()
     */
    public SaveProcessVariables() {                
        super();        
    }
    
    public void destroy() {
        super.destroy();
    }
    
    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST behave the same, so callers may send the variables either way.
        doPost(request, response);
    }
    
    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.trace("************ SaveProcessVariables Servlet ************");
        
        // Stays ok unless something in the try below throws. The client reads this single value
        // from the XML reply.
        String status = "ok";
        AjaxXmlBuilder ajaxXmlBuilder = null;
        PrintWriter printWriter = null;
        // A session must already exist. getSession(false) returns null instead of creating one,
        // and the username is read from it before the try block.
        HttpSession session = request.getSession(false);
        String activityId = request.getParameter("activityId"); 
        String processKey = request.getParameter("processId");
        String jList = request.getParameter("list");
        String sUserName = null;
        sUserName = (String) session.getAttribute("username");

        log.debug("actId: " + activityId);
        log.debug("ProcessId: " + processKey);
        
        try {
            ajaxXmlBuilder = new AjaxXmlBuilder();
            printWriter = response.getWriter();
            Gson gson = new Gson();          
            log.debug("lista zmiennych:");
            log.debug(jList);
            log.debug("Pobieram listę zmiennych");
            // Expects a JSON array whose elements map onto VariableListForm fields. A missing list
            // parameter makes Gson return null.
            VariableListForm[] variableListForm = gson.fromJson(jList, VariableListForm[].class);
            log.debug("Pobieranie zakonczone");
            saveVariables(variableListForm,activityId,processKey,sUserName);
        } 
        catch (Throwable e) {            
            // Catching Throwable turns even errors, not just exceptions, into status error instead
            // of letting them escape the servlet.
            status = "error";
            log.error(e.getMessage(), e);           
        } 
        finally {
            try {
                // ustawilem content type jako text/xml
                response.setContentType("text/xml");
                // The reply is fetched by script and reports the result of this one save, so it
                // must not be served from a cache.
                response.setHeader("Cache-Control", "no-cache");
                ajaxXmlBuilder.addItem("status", status);
                String sAjaxResponse = ajaxXmlBuilder.toString();
                printWriter.print(sAjaxResponse); //wypisanie zawartosci XMLa
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            // Closed outside the inner try, so the writer is released even when building or
            // printing the XML failed.
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }
    /**
     * Zapisuje zmienne zadania z uprawnieniami administratora w imieniu podanego uzytkownika.
     * @throws Throwable 
     */
    private void saveVariables(VariableListForm[] variableListForm, String activityId, String processKey, String sUserName) throws Throwable {
        // Double quotes are stripped from the configured value, so a property written as a quoted
        // string yields the bare name.
        String adminUsername =  Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
        String adminPassword = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
        log.debug("login admina: " + adminUsername);
        log.debug("username: " + sUserName);
        // The save runs with administrator credentials, and sUserName is passed as the user it is
        // performed for. The two trailing arguments are left null.
        WfActivityManager wfActivityManager = new WfActivityManager(variableListForm, activityId, processKey,adminUsername,
 			   			adminPassword, sUserName,null,null);
        log.debug("utworzylem activitymanager");
        wfActivityManager.saveActivity();
        log.debug("Zapisano pomyslnie");
    }

}
