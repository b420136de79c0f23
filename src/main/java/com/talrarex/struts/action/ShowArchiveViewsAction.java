/*
 * Decides which archive tabs the logged-in user may see and which one opens first, storing
 * "true"/"false" flags and defaultTab on the request before forwarding to showArchiveViews. Rights
 * for document classes, links and releasing are checked over one database connection, which is
 * closed in the finally block. The search tab depends on whether any document class returned for
 * the user by DocClassesAction has indexing switched on. The default tab is the first granted one
 * in the order docClasses, links, release, search, and the tab parameter and the public m_ fields
 * can then override it. Without a logged-in session the request goes to disconnect.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowArchiveViewsAction extends Action
{
    public static Logger log = Logger.getLogger(ShowArchiveViewsAction.class);
    /**
     * When true, m_sDefaultTab chooses the opening tab; for release and search, m_sMessage and
     * m_sMessageType are also passed to the view.
     */
    public boolean m_bDefaultTab = false;
    public String m_sMessageType = "";
    public String m_sMessage = "";
    public String m_sDefaultTab = "";

    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response)
    {
        log.debug("******************************ShowArchiveViewsAction********************");
        HttpSession session = request.getSession(false);

        if (session != null &&
                session.getAttribute("username") != null)
        {
            String sUserName = (String)session.getAttribute("username");
            String sTab = request.getParameter("tab");

            DocumentClassService dcs = ServiceFactory.getDocumentClassService();

            String defaultTab = null;
            Connection connection = null;
            
            try {
            	
            	DBManagement dBManagement = null;
            	dBManagement = new DBManagement();
            	
                List<DocumentClass> alDocClasses = dcs.getAll();                        

                connection = DBManagement.ConnectToDB();
                int iConnection = Authorization.CheckRight("System.Archive.DocClasses", sUserName, false,
                        connection);
                // CheckRight results 0 and 1 both count as granted here; any other value leaves
                // the attribute unset.
                if(iConnection == 0 || iConnection == 1)
                {
                    request.setAttribute("DocClasses", "true");
                    defaultTab = "docClasses";
                }

                iConnection = Authorization.CheckRight("System.Archive.Links", sUserName, false, connection);
                if(iConnection == 0 || iConnection == 1)
                {
                    request.setAttribute("Links", "true");
                    // defaultTab is only filled while it is null, so an earlier granted tab keeps
                    // priority.
                    if (defaultTab == null) {
                        defaultTab = "links";
                    }
                }

                //default false
                request.setAttribute("Release", "false");
                // The release tab needs the release right on at least one document class. The loop
                // stops at the first class that has it, and "Release" stays "false" if none does.
                for (DocumentClass dc :alDocClasses )
                {
                    log.debug("ChechRight");
                    iConnection = Authorization.CheckRight(
                            "System.Archive.DocClasses." + dc.getId() + ".release",
                            sUserName, false, connection);
                    if(iConnection == 0 || iConnection == 1){
                        log.debug("Sa uprawnienia do dodawania dokumentow.");
                        request.setAttribute("Release", "true");
                        if (defaultTab == null) {
                            defaultTab = "release";
                        }
                        break;
                    }
                }
            }
            finally
            {
                // Runs even when a rights check throws, so the connection is not left open.
                DBManagement.CloseConnection(connection);
            }

            DocClassesAction docClassesAction = new DocClassesAction();
            try {
                List<DocumentClass> all_docClassTable = docClassesAction.GetDocClasses(request, sUserName);

                // There are three outcomes: an indexed class sets Search to "true", an empty or
                // null list sets it to "false", and a non-empty list with no indexed class leaves
                // it unset.
                if(all_docClassTable != null && all_docClassTable.size() > 0)
                {
                    for(int x = 0; x < all_docClassTable.size(); x++)
                    {
                        if(all_docClassTable.get(x) != null &&
                                all_docClassTable.get(x).isIndexing()) {
                            request.setAttribute("Search", "true");
                            if (defaultTab == null) {
                                defaultTab = "search";
                            }
                            log.debug("Sa uprawnienia do FTS.");
                            break;
                        }
                    }
                }
                else
                {
                    request.setAttribute("Search", "false");
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
                // A failure while loading the classes shows the search tab rather than hiding it.
                request.setAttribute("Search", "true");
            }

            request.setAttribute("defaultTab", defaultTab);

            // Set after defaultTab, so the tab parameter wins over the computed default, and
            // m_sDefaultTab below wins over both.
            if(sTab != null && sTab.compareTo("links")==0)
                request.setAttribute("defaultTab", "links");
            //dodawanie dokumentu
            if(m_bDefaultTab)
            {
                if(m_sDefaultTab.compareTo("release") == 0)
                {
                    request.setAttribute("defaultTab", "release");
                    request.setAttribute("message", m_sMessage);
                    request.setAttribute("messageType", m_sMessageType);
                }
                else if(m_sDefaultTab.compareTo("search") == 0)
                {
                    request.setAttribute("defaultTab", "search");
                    request.setAttribute("message", m_sMessage);
                    request.setAttribute("messageType", m_sMessageType);
                }
                else
                    request.setAttribute("defaultTab", m_sDefaultTab);
            }

            log.debug("******************************ShowArchiveViewsAction ended********************");
            return mapping.findForward("showArchiveViews");
        }
        else
        {
            return mapping.findForward("disconnect");
        }

    }
}
