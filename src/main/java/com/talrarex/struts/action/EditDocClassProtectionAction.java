/*
 * Loads the current archive rights of one user or group on one document class into the protection
 * form so they can be edited. Five rights are checked and mapped onto the form's add-document and
 * printing flags and onto its highest right level. Then the conditional protections for that user
 * and class are loaded, their condition types are localized, and the idx000-prefixed index
 * references in each condition are replaced with index names. An SQLException from these steps
 * sends the request to the new-protections page with a generic error message.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditDocClassProtectionAction extends Action {

    public static Logger log = Logger.getLogger(EditDocClassProtectionAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        log.debug("******************************EditDocClassProtectionAction********************");
        ActionForward actionForward;
        ProtectionForm protectionForm = (ProtectionForm) form;
        String docclassId = request.getParameter("docclassId");
        String userId = request.getParameter("userId");
        String isGroup = request.getParameter("isGroup");

        // Only the text true, in any letter case, makes this true, and a missing parameter gives
        // false.
        boolean bGroup = (new Boolean(isGroup)).booleanValue();
        try {
            // The group flag and its negation are passed as the last two arguments of each check.
            int iUserDeleteRights = Authorization.checkRight("System.Archive.DocClasses." + docclassId + ".delete", userId, bGroup, !bGroup);
            int iUserModifyRights = Authorization.checkRight("System.Archive.DocClasses." + docclassId + ".modify", userId, bGroup, !bGroup);
            int iUserReadRights = Authorization.checkRight("System.Archive.DocClasses." + docclassId + ".read", userId, bGroup, !bGroup);
            int iUserReleaseRights = Authorization.checkRight("System.Archive.DocClasses." + docclassId + ".release", userId, bGroup, !bGroup);
            int iUserPrintingRights = Authorization.checkRight("System.Archive.DocClasses." + docclassId + ".printing", userId, bGroup, !bGroup);

            // As in the class list, 0 and 1 count as granted, and the release right becomes the
            // form's add-document flag.
            if (iUserReleaseRights == 1 || iUserReleaseRights == 0) {
                protectionForm.setAddDocument(true);
            } else {
                protectionForm.setAddDocument(false);
            }

            if (iUserPrintingRights == 1 || iUserPrintingRights == 0) {
                protectionForm.setPrintingRight(true);
            } else {
                protectionForm.setPrintingRight(false);
            }

            // Levels are tried from strongest to weakest, so delete wins over modify and modify
            // wins over read; if none is granted, rightLevel keeps whatever the form already held.
            if (iUserDeleteRights == 1 || iUserDeleteRights == 0) {
                protectionForm.setRightLevel("delete");
            } else if (iUserModifyRights == 1 || iUserModifyRights == 0) {
                protectionForm.setRightLevel("modify");
            } else if (iUserReadRights == 1 || iUserReadRights == 0) {
                protectionForm.setRightLevel("read");
            }

            protectionForm.setUserName(userId);
            protectionForm.setIsGroup(isGroup);

            DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
            Long dcId = Long.valueOf(docclassId);
            // The parameter is parsed a second time here, with the same result as bGroup.
            boolean bIsGroup = Boolean.valueOf(isGroup);
            List<DocumentProtection> lConditionalProtectionTables = dps.
                    getDocumentProtectionForUser(userId, bIsGroup, dcId);
            
            // Entries are changed in place: the condition type becomes its localized message and
            // the condition becomes display text, so the list now holds display values rather than
            // stored ones.
            for (DocumentProtection docClassConditionProtectionTable : lConditionalProtectionTables) {
                docClassConditionProtectionTable.setConditionType(
                        MessageHelper.getMessage(docClassConditionProtectionTable.getConditionType()));
                docClassConditionProtectionTable.setCondition(
                        getIndexName(docClassConditionProtectionTable));
            }
            request.setAttribute("docclassId", docclassId);
            request.setAttribute("lConditionalProtectionTables", lConditionalProtectionTables);
            request.setAttribute("conditionalEditOnly", request.getParameter("conditionalEditOnly"));

            actionForward = mapping.findForward("showChangeDocClassProtection");
        } catch (SQLException e) {
            I18N oMessage = new I18N(request);
            request.setAttribute("message", oMessage.getString("Nieznany_blad"));
            request.setAttribute("messageType", "error");
            log.error(e.getLocalizedMessage(), e);
            actionForward = mapping.findForward("showNewDocClassProtections");
        }
        return actionForward;

    }

    private String getIndexName(DocumentProtection docClassConditionProtectionTable) {
        DBManagement dbm = new DBManagement();
        String eq = docClassConditionProtectionTable.getCondition();
        // A null condition becomes an empty string rather than null.
        if (eq == null) {
            return "";
        }
        // The pattern matches idx000 followed by one or more digits, and the digits are matched
        // greedily, so idx00012 is a single match.
        Pattern patter = Pattern.compile("[i][d][x][0][0][0]\\d+");
        Matcher m = patter.matcher(eq);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String idxName = m.group();
            log.debug(idxName);
            // Stripping the idx000 prefix leaves the index id, e.g. idx00012 becomes 12, which is
            // then looked up with getIndex.
            String idxid = idxName.replace("idx000", "");
            log.debug(idxid);
            dbm = new DBManagement();
            IndexTable it = dbm.getIndex(idxid);
            String name = it.getIndexName();
            // quoteReplacement keeps any dollar sign or backslash in an index name literal. For
            // example, idx00012 = 'A', with index 12 named Amount, becomes Amount = 'A'.
            m.appendReplacement(sb, Matcher.quoteReplacement(name));
        }
        m.appendTail(sb);
        eq = sb.toString();


        return eq;
    }
}
