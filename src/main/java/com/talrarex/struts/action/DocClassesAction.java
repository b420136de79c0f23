/*
 * Builds the lists of document classes a user may see in the archive, filtering each class through
 * a per-class permission check. GetDocClasses reads the classes through the document class
 * service, sorted by orderId, and localizes the name and description of each one it keeps. execute
 * puts that list and the user's page size on the request for the class list page.
 * GetDocClassesForRelease reads classes through DBManagement instead, keeps those the user may
 * release and fills in each one's directory name from the archive storage service.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;

public class DocClassesAction extends Action {

    public static Logger log = Logger.getLogger(DocClassesAction.class);

    /**
     * Gets all document's classes.
     */
    public List<DocumentClass> GetDocClasses(HttpServletRequest request,
            String sUserName) {
        // The name and description of every visible class are looked up as keys in the custom
        // translations, so the returned objects carry display text rather than the stored keys.
        I18NCustom customi18n = new I18NCustom(request);
        log.debug("GetDocClasses");
        ArrayList alOutDocClasses = new ArrayList();
        new DBManagement(request);

        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        // The criteria have no restriction, so they select every document class, ordered ascending
        // by orderId.
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClass.class);
        dc.addOrder(Order.asc("orderId"));
        List<DocumentClass> alDocClasses = dcs.findByCriteria(dc);

        if (alDocClasses != null) {
            for (int i = 0; i < alDocClasses.size(); i++) {
                DocumentClass docClassTable = alDocClasses.get(i);
                // The value stays -1 only until CheckRight returns; if the check throws, the
                // finally block still closes the connection and the exception leaves the method.
                int iConection = -1;
                Connection connection = null;
                try {
                    // A fresh connection is opened and closed for each class, so N classes cost N
                    // connections.
                    connection = DBManagement.ConnectToDB();
                    // The right checked is System.Archive.DocClasses followed by a dot and the
                    // class id, e.g. System.Archive.DocClasses.7 for class 7.
                    iConection = Authorization.CheckRight("System.Archive.DocClasses." + docClassTable.getId(), sUserName, false, connection);
                } finally {
                    DBManagement.CloseConnection(connection);
                }
                /*
                 0 - aktualny uzytkownik nie ma dzialu -> wszystko
                 jesli ma to
                 1 - aktualny uzytkownik ma te same prawa co domyslny dzial -> ignorujemy -> wszystko
                 2 - aktualny uzytkownik ma inne prawa -> uwzgledniamy w dzialaniu
                 */
                if (iConection == 0 || iConection == 1) {
                    // Per the codes above, only results 0 and 1 keep the class; any other value,
                    // including 2, drops it.
                    docClassTable.getDirectory();
                    docClassTable.setName(customi18n.getString(docClassTable.getName()));
                    docClassTable.setDescription(customi18n.getString(docClassTable.getDescription()));
                    alOutDocClasses.add(docClassTable);
                }
            }
        }


        // The raw ArrayList holds only DocumentClass objects, so it is returned as the typed list.
        return alOutDocClasses;
    }

    /**
     * Gets all document's classes that are possible to release.
     */
    public ArrayList GetDocClassesForRelease(HttpServletRequest request,
            String sUserName) {
        log.debug("GetDocClassesForRelease");
        DBManagement dbm = new DBManagement(request);
        // This method works on DocClassTable rows from DBManagement, not on the DocumentClass
        // entities used above.
        ArrayList alDocClasses = dbm.GetAllDocClasses();

        ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
        List<Directory> dirs = as.getAllDirectories();

        ArrayList alOutDocClasses = new ArrayList();

        // Directories are indexed by the string form of their id, so each class's directory id can
        // be matched with one lookup.
        HashMap<String, Directory> hmDirectories = new HashMap<String, Directory>();
        for (int i = 0; i < dirs.size(); i++) {
            Directory dirTable = dirs.get(i);
            hmDirectories.put(dirTable.getId().toString(), dirTable);
        }
        if(alDocClasses != null){
            for (int i = 0; i < alDocClasses.size(); i++) {
                DocClassTable docClassTable = (DocClassTable) alDocClasses.get(i);
                int iConection = -1;
                Connection connection = null;
                try {
                    connection = DBManagement.ConnectToDB();
                    // Here the right name ends in .release, e.g.
                    // System.Archive.DocClasses.7.release.
                    iConection = Authorization.CheckRight("System.Archive.DocClasses." + docClassTable.getId() + ".release", sUserName, false, connection);
                } finally {
                    DBManagement.CloseConnection(connection);
                }

                /*
                 0 - aktualny uzytkownik nie ma dzialu -> wszystko
                 jesli ma to
                 1 - aktualny uzytkownik ma te same prawa co domyslny dzial -> ignorujemy -> wszystko
                 2 - aktualny uzytkownik ma inne prawa -> uwzgledniamy w dzialaniu
                 */
                if (iConection == 0 || iConection == 1) {
                    String sDocClassDirId = docClassTable.getDocClassDirectoryId().toString();
                    // A class kept here needs its directory among those loaded above; otherwise
                    // the lookup returns null and getDirectoryName throws.
                    Directory directoriesTable = hmDirectories.get(sDocClassDirId);

                    docClassTable.setDocClassDirectoryName(directoriesTable.getDirectoryName());
                    alOutDocClasses.add(docClassTable);
                }
            }
        }

        log.debug("GetDocClassesForRelease OK");
        return alOutDocClasses;
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        log.debug("******************************DocClassesAction********************");
        HttpSession session = request.getSession(false);
        // Here a missing session or username sends the user to the welcome page rather than the
        // disconnect page.
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("welcome");
        } else {
            String sUserName = (String) session.getAttribute("username");
            // The page size is a per-user setting, passed to the list page as iPageSize.
            int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
            List<DocumentClass> alDocClasses = GetDocClasses(request, sUserName);
            log.debug("alDocClasses size:" + alDocClasses.size());
            request.setAttribute("alDocClasses", alDocClasses);
            request.setAttribute("iPageSize", iPageSize);
            return mapping.findForward("showDocClasses");
        }
    }
}
