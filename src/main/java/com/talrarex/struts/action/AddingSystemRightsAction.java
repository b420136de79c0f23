/*
 * Builds the fixed tree of system rights offered when granting system rights, then hands it to the
 * view. Each MainRightsTable row pairs a dotted right key with a level marker, a label drawn as an
 * ASCII tree branch and a longer text. Both texts are translated through I18N for the request's
 * locale. The list order is the display order, with parents before their children, and the request
 * attribute "mainRights" carries it to the "showAddingSystemRights" forward. Requests without a
 * session or a logged-in username go to "disconnect" instead.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.util.MainRightsTable;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Pobiera liste praw systemowych z tlumaczeniami
 * i przekierowuje na widok showAddingSystemRights
 */
public class AddingSystemRightsAction extends Action
{
 //klasa do logowania
    public static Logger log = Logger.getLogger(AddingSystemRightsAction.class);

    /**
     * The form is never read. The list is rebuilt from constants and translations on every call,
     * so a new right needs one more constructor call and add at the wanted display position.
     */
    public ActionForward execute(ActionMapping mapping,
			    ActionForm form,
			    HttpServletRequest request,
			    HttpServletResponse response)
    {
        log.debug("******************************AddingSystemRightsAction********************");
        // Created before the session check so that every label below is translated for this
        // request's locale.
        I18N oMessage = new I18N(request);
        HttpSession session = request.getSession(false);
        // getSession(false) never creates a session, so an expired or never-started session yields
        // null and is treated the same as a missing login.
        if(session== null || session.getAttribute("username")==null)
        {
	    return mapping.findForward("disconnect");
        }
        // A raw ArrayList of MainRightsTable rows. The view reads it in insertion order, so a
        // parent must be added before its children.
        ArrayList alMainRightsList = new ArrayList();
        //Dodanie pozycji "system"
        MainRightsTable mainRight = new MainRightsTable(
	        "System"
	        ,"level1"
	        ,""
	        ,oMessage.getString("System")
	        ,""
	        ,""
	        ,oMessage.getString("System_Plus_Workflow") );
        alMainRightsList.add(mainRight);
        // Second-level rows get the "|__" branch with no indent, so the label reads as a child of
        // the System row above it.
        mainRight = new MainRightsTable(
	        "System.Admin"
	        ,"level2"
	        ,""
	        ,"|__"+oMessage.getString("Administracja")+""
	        ,""
	        ,""
	        ,oMessage.getString("Administracja") );
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable(
	        "System.Archive"
	        ,"level2"
	        ,""
	        ,"|__"+oMessage.getString("Archiwum")+""
	        ,""
	        ,""
	        ,oMessage.getString("Archiwum_dokumentow") );
        alMainRightsList.add(mainRight);
        // Third-level rows have four spaces before the branch so they sit under System.Archive.
        // The same key prefix System.Archive.DocClasses is what ChangeDocClassProtectionAction
        // extends with a class id for per-class rights.
        mainRight = new MainRightsTable(
	        "System.Archive.DocClasses"
	        ,"level3"
	        ,""
	        ,"    |__"+oMessage.getString("Klasy_dokumentow")+""
	        ,""
	        ,""
	        ,oMessage.getString("Klasy_dokumentow") );
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable(
	        "System.Archive.Links"
	        ,"level3"
	        ,""
	        ,"    |__"+oMessage.getString("Zestawy_dokumentow")+""
	        ,""
	        ,""
	        ,oMessage.getString("Zestawy_dokumentow") );
        alMainRightsList.add(mainRight);
        // Labels in this group have two leading spaces before the branch, while the key and the
        // "level2" marker still make the row a second-level entry.
        mainRight = new MainRightsTable(
         "System.Workflow"
         ,"level2"
         ,""
         ,"  |__"+oMessage.getString("Obieg_dokumentow")+""
         ,""
         ,""
         ,oMessage.getString("Obieg_dokumentow") );
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable(
         "System.Workflow.Processes.create"
         ,"level3"
         ,""
         ,"    |__"+oMessage.getString("Tworzenie_procesow")+""
         ,""
         ,""
         ,oMessage.getString("Tworzenie_procesow") );
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable(
         "System.Workflow.Tasks"
         ,"level3"
         ,""
         ,"    |__"+oMessage.getString("Zadania")+""
         ,""
         ,""
         ,oMessage.getString("Zadania") );
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable(
         "System.Workflow.Calendar"
         ,"level3"
         ,""
         ,"    |__"+oMessage.getString("Kalendarz")+""
         ,""
         ,""
         ,oMessage.getString("Kalendarz") );
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable(
         "System.Workflow.Processes.view"
         ,"level3"
         ,""
         ,"    |__"+oMessage.getString("Wyszukiwanie_procesow")+""
         ,""
         ,""
         ,oMessage.getString("Wyszukiwanie_procesow") );
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable(
         "System.Workflow.Processes.stats"
         ,"level3"
         ,""
         ,"    |__"+oMessage.getString("Statystyki_procesow")+""
         ,""
         ,""
         ,oMessage.getString("Statystyki_procesow") );
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable(
         "System.Reports"
         ,"level2"
         ,""
         ,"  |__"+oMessage.getString("Raporty")+""
         ,""
         ,""
         ,oMessage.getString("Raporty") );
        alMainRightsList.add(mainRight);
        mainRight = new MainRightsTable(
         "System.UserAccount"
         ,"level2"
         ,""
         ,"  |__"+oMessage.getString("Konto_uzytkownika")+""
         ,""
         ,""
         ,oMessage.getString("Konto_uzytkownika") );
        alMainRightsList.add(mainRight);
        // This key is written in lowercase, unlike the other keys, and is passed exactly as
        // written.
        mainRight = new MainRightsTable(
         "system.plugins"
         ,"level2"
         ,""
         ,"  |__"+oMessage.getString("Moduly")+""
         ,""
         ,""
         ,oMessage.getString("Moduly") );
        alMainRightsList.add(mainRight);
        // The view reads the list under "mainRights", so renaming this attribute also means
        // changing the forwarded page.
        request.setAttribute("mainRights", alMainRightsList);
        return mapping.findForward("showAddingSystemRights");    
    }

}
