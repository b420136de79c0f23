/*
 * Prepares the check-in form for one document. It loads the document record by class id and
 * document id, then copies the record's file id into CheckInFileForm. The document, class, process
 * and activity ids and a forward value from the request are copied too, and control passes to the
 * checkInFile forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.CheckInFileForm;
import com.talrarex.util.DocumentData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
* Przygotowanie danych do odblokowania pliku
*/
public class CheckInFileAction extends Action
{

    /**
     * Without a logged-in session the user is sent to welcome.
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            )
    {
        HttpSession session = request.getSession(false);
        if(session== null || session.getAttribute("username")==null){
            return mapping.findForward("welcome");
        }

        String sDocumentId = request.getParameter("documentId");
        // new Long(String) throws NumberFormatException when documentId is missing or not numeric.
        Long documentId = new Long(sDocumentId).longValue();
        
        String sDocClassId = request.getParameter("classId");
        
        DBManagement dbm = new DBManagement();
        // Both ids are passed as strings. The loaded record supplies the file id that the form
        // needs.
        DocumentData documentData = dbm.GetDocument(sDocClassId, sDocumentId);
        
        CheckInFileForm checkInForm = (CheckInFileForm) form;
        checkInForm.setFileId(documentData.getLFileId());
        checkInForm.setDocumentId(documentId);
        checkInForm.setDocclassId(sDocClassId);
        // getParameter returns null for an absent parameter, so processId, activityId and forward
        // may be null in the form.
        checkInForm.setProcessId(request.getParameter("processId"));
        checkInForm.setActivityId(request.getParameter("activityId"));
        checkInForm.setForward(request.getParameter("forward"));
        return mapping.findForward("checkInFile");
    }
}
