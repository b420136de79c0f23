/*
 * Deletes one index of a doc class unless an action of that class still refers to it, then reloads
 * the index list for the showNewIndecies view. Requests without a session holding username are
 * sent to welcome before any parameter is read. A referring action blocks the delete and leaves a
 * localized error message naming that action in the request. The scan stops at the first such
 * action.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Action class to delete existing Index from Docclass form and data from
 * database
 */
public class DeleteIndexAction extends Action {

    public static Logger log = Logger.getLogger(DeleteIndexAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        log.debug("******************************DeleteIndexAction********************");
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("welcome");
        }
        
        String docClassId = request.getParameter("docclassId");
        String indexId = request.getParameter("indexId");
        DBManagement dbm = new DBManagement();
        boolean delete = true;
        
        // the index cannot be deleted while an action maps it in its "index=value" pairs
        ArrayList<ActionTable> actions = DBManagement.GetAllActions(docClassId);
        for (ActionTable action : actions) {
            String indexMapping = action.getActionValue2();
            // Actions with no mapping are skipped, and so are runScript actions. A runScript
            // action therefore never blocks the delete, even if its value text contains the index
            // id.
            if( indexMapping == null || action.getActionType().equals("runScript") ){
                continue;
            }
            
            String[] indexValuePairs = indexMapping.split("&");
            boolean found = false;
            for (String pair : indexValuePairs) {
                // The limit of 2 keeps any further = inside the value, and pairs without = are
                // ignored. For indexId 7, the mapping 12=a&7=x=y splits into 12=a and 7=x=y; key 7
                // matches and blocks the delete. Keys are matched by exact string equality.
                String[] parts = pair.split("=", 2);
                if( parts.length != 2 ){
                    continue;
                }
                if( parts[0].equals(indexId)){
                    delete = false;
                    found = true;
                    break;
                }
                
            }
            if( found ){
                log.debug(String.format("Indeks id:%s występuje w akcji o nazwie: %s. Nie można go usunąć.", indexId, action.getActionName()));
                I18N i18n = new I18N(LocaleContextHolder.getLocale());
                request.setAttribute("message", i18n.getString("Nie_mozesz_usunac_tego_indeksu_gdyz_jest_on_wykorzystywany_w_akcji_{0}", new Object[] {action.getActionName()})); 
                request.setAttribute("messageType","error");
                break;
            }
        }
        
        // auditSuccess is set only when the delete runs. A blocked delete still falls through to
        // the list reload, so the page shows the unchanged indexes with the error message.
        if( delete ){
            dbm.deleteIndex(indexId);
            request.setAttribute("auditSuccess", true);
        }
        
        IndeciesAction indeciesAction = new IndeciesAction();
        ArrayList alIndecies = indeciesAction.GetIndecies(request, docClassId);

        request.setAttribute("alIndecies", alIndecies);
        return mapping.findForward("showNewIndecies");
    }

}
