/*
 * Builds the list of user delegations that the logged-in user may see and forwards it to the
 * delegation page. GetUsersDelegations reads the delegation scope from the Shark properties,
 * widens it to every row for holders of System.Admin, and resolves a display name for each row's
 * process and participant. It then filters rows by that scope and formats their date ranges.
 * execute rejects requests without a session user, calls GetUsersDelegations, adds the admin flag
 * and process types for the view, and forwards.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.UserDelegations;
import com.talrarex.util.UserDelegationsView;
import com.talrarex.util.UsersManagement;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class UserDelegationsAction extends Action {

    public static Logger log = Logger.getLogger(UserDelegationsAction.class);
    /**
     * Values matched against the DelegationType property: All keeps every row, User keeps rows
     * where the logged user is on either side, Ou keeps rows whose delegator is in the user's
     * organisational unit.
     */
    public static String DELEGATION_TYPE_ALL = "All";
    public static String DELEGATION_TYPE_OU = "Ou";
    public static String DELEGATION_TYPE_USER = "User";

    public ArrayList<UserDelegations> GetUsersDelegations(HttpServletRequest request) throws Exception {
        I18N oMessage = new I18N(request);

        HttpSession session;
        // Assumes a session holding a username exists; execute checks this before calling.
        session = request.getSession(false);
        String sUserName = (String) session.getAttribute("username");

        DBManagement dbm = new DBManagement();

        ArrayList<String> alUsersInOu = null;
        // When the property is unset, the scope falls back to All.
        String sDelegationType = Shark.getInstance().getProperties().getProperty("DelegationType");
        if (sDelegationType == null) {
            sDelegationType = DELEGATION_TYPE_ALL;
        }

        boolean adminMode = false;

        Connection con = null;
        try {
            con = DBManagement.ConnectToDB();
            // A result of 0 is treated as holding System.Admin, which forces the All scope and
            // later marks every row as editable; the connection is closed right after this single
            // check.
            if (Authorization.checkRight(con, "System.Admin", sUserName, false, false) == 0) {
                sDelegationType = DELEGATION_TYPE_ALL;
                adminMode = true;
            }
        } finally {
            DBManagement.CloseConnection(con);
        }

        // The OU member list is loaded only for the Ou scope; otherwise it stays null, which is
        // never touched because the Ou clause of the filter short-circuits first.
        if (sDelegationType.compareTo(DELEGATION_TYPE_OU) == 0) {
            alUsersInOu = UsersManagement.getAllUsersInUserOu(sUserName);
        }

        ArrayList alDelegations = new ArrayList();

        // Maps process type id to name so each row's process name is a lookup; an id missing from
        // the map yields a null name.
        HashMap hmProcesses = new HashMap();
        List<ProcesType> alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);
        for (int i = 0; i < alProcTypes.size(); i++) {
            ProcesType procType = alProcTypes.get(i);
            hmProcesses.put(procType.getSProcTypeId(), procType.getSProcTypeName());
        }

        SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_ONLYDATEFORMAT);

        List<UserDelegationsView> alUserDelegations = dbm.getUsersDelegations();

        for (UserDelegationsView udt : alUserDelegations) {
            String sProcesName = "";
            String sParticipantId = "";
            String sParticipantName = "";
            String sProcesId = udt.getSProcesId();

            String packageId = null;
            // A process id of "*" is a wildcard row, so process, participant id and participant
            // name all show the localized Wszyscy text and no package lookup is made.
            if (sProcesId.compareTo("*") == 0) {
                sProcesName = oMessage.getString("Wszyscy");
                sParticipantId = oMessage.getString("Wszyscy");
                sParticipantName = oMessage.getString("Wszyscy");
            } else {
                // The package id is needed by getParticipantName below.
                packageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(sProcesId);
                sProcesName = (String) hmProcesses.get(sProcesId);
                sParticipantId = udt.getSParticipantId();
                if (sParticipantId.compareTo("*") == 0) {
                    sParticipantName = oMessage.getString("Wszyscy");
                } else {
                    // A participant name that cannot be resolved is logged and shown as the n_a
                    // text, so one bad row does not abort the whole list.
                    try {
                        sParticipantName = Shark.getInstance().getAdminInterface()
                                .getAdminMisc().getParticipantName(packageId, sProcesId,
                                sParticipantId);
                    } catch (BaseException e) {
                        log.debug(e.getMessage());
                        sParticipantName = oMessage.getString("n_a");
                    }
                }
            }
            String sDelegatedUser = udt.getSDelegatedUser();

            String sUser = udt.getSUser();
            // Keeps the row under the configured scope, or in any scope when the logged user is
            // the delegator or the delegate; e.g. with scope Ou, a row delegated to the logged
            // user by someone outside their unit is still kept by the last clause.
            if ((sDelegationType.compareTo(DELEGATION_TYPE_ALL) == 0)
                    || (sDelegationType.compareTo(DELEGATION_TYPE_USER) == 0
                    && (sUser.compareTo(sUserName) == 0 || sDelegatedUser
                    .compareTo(sUserName) == 0))
                    || (sDelegationType.compareTo(DELEGATION_TYPE_OU) == 0 && alUsersInOu
                    .contains(sUser))
                    || (sUser.compareTo(sUserName) == 0)
                    || (sDelegatedUser.compareTo(sUserName) == 0)) {

                long startTime = udt.getLStartDate();
                long endTime = udt.getLFinishDate();

                // Both dates are formatted first, and a zero timestamp is then replaced by "*" to
                // show an open-ended range; e.g. start 0 with a real end date shows "*" to that
                // date.
                String dateStart = sdf.format(new Date(startTime));
                String endStart = sdf.format(new Date(endTime));

                if (startTime == 0) {
                    dateStart = "*";
                }

                if (endTime == 0) {
                    endStart = "*";
                }

                UserDelegations userDelegation = new UserDelegations(udt.getId(),
                        sProcesId, sProcesName, sParticipantId, sParticipantName, udt.getSUser(),
                        udt.getSDelegatedUser(), dateStart, endStart);

                userDelegation.setSLoggedUser(sUserName);
                userDelegation.setsRealUserName(udt.getsRealUserName());
                userDelegation.setsDelegatedRealUserName(udt.getsDelegatedRealUserName());

                // Only admins and the delegator get edit rights on the row; being only the
                // delegate does not grant them.
                if (adminMode || sUserName.compareTo(udt.getSUser()) == 0) {
                    userDelegation.setBIsAdmin(true);
                }

                alDelegations.add(userDelegation);

            }
        }
        return alDelegations;
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        log.debug("******************************UserDelegationsAction********************");

        HttpSession session = request.getSession(false);

        // Without a session or a logged user, the request goes to the welcome page instead.
        if (session == null || session.getAttribute("username") == null) {
            return (mapping.findForward("welcome"));
        }
        String sUserName = (String) session.getAttribute("username");

        ArrayList<UserDelegations> alDelegations = GetUsersDelegations(request);

        Connection con = null;
        try {
            con = DBManagement.ConnectToDB();

            boolean adminMode = false;
            // The admin check is repeated here because the view needs adminMode as a request
            // attribute, "true" or an empty string.
            if (Authorization.checkRight(con, "System.Admin", sUserName, false, false) == 0) {
                adminMode = true;
            }

            if (adminMode) {
                request.setAttribute("adminMode", "true");
            } else {
                request.setAttribute("adminMode", "");
            }
        } finally {
            DBManagement.CloseConnection(con);
        }
        List<ProcesType> alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);
        // The process types go to the session, while the delegation list is scoped to this request
        // only.
        session.setAttribute("procTypes", alProcTypes);
        request.setAttribute("alDelegations", alDelegations);

        return mapping.findForward("showUserDelegation");
    }
}
