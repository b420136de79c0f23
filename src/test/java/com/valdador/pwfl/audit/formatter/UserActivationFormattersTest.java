/*
 * Checks how user activation and deactivation entries are shown. Activation goes through
 * AuditDetails on a stored string, checking names, values and their order together. Deactivation
 * and the edit of a deactivated user call their formatters on maps and check which keys come out
 * and in what order.
 */
package com.valdador.pwfl.audit.formatter;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.detail.AuditDetails;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.TestBeans;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The audit formatters of user activation and deactivation (004). Activation is shown through AuditDetails,
 * as the audit view reads the entry the activation controller stores; the deactivation types have no audit
 * type in the program's AuditTypes yet, so their formatters are called as AuditDetails would.
 */
public class UserActivationFormattersTest {

    @Test
    public void activationShowsTheUserThenTheGroup() {
        try (TestBeans beans = TestBeans.install()) {
            // Stored with the group first plus a password; the rows come out user first, group
            // second, and the password gets no row.
            List<AuditParam> params = new AuditDetails(AuditTypes.AUDIT_ACTIVATE_USER)
                    .decompose("groupToAttach=Buyers@AUDIT_PARAM@userId=jan@AUDIT_PARAM@password=x");
            assertEquals(Arrays.asList("AUDIT_PARAM_ACTIVATED_USERNAME=jan", "AUDIT_PARAM_GROUP_TO_ATTACH=Buyers"),
                    params.stream().map(p -> p.getParamName() + "=" + p.getParamValue()).collect(Collectors.toList()));
        }
    }

    @Test
    public void deactivationShowsTheUserAndWhoTakesOverInOrder() {
        // HashMap input carries no order, so the asserted order comes from the formatter.
        HashMap<String, String> data = new HashMap<>();
        data.put("reportUser", "ewa");
        data.put("deactivatedUsername", "jan");
        data.put("delegationUser", "anna");
        data.put("processAssignment", "TRANSFER");
        LinkedHashMap<String, String> shown = new DeactivateUserFormatter().format(data);
        // Notification and view users are absent from the input but still get keys, with null
        // values.
        assertEquals(Arrays.asList("DEACTIVATED_USERNAME", "DELEGATION_USER", "NOTIFICATION_USER", "VIEW_USER", "REPORT_USER",
                "PROCESS_ASSIGNMENT"), Arrays.asList(shown.keySet().toArray()));
        assertEquals(Arrays.asList("jan", "anna", null, null, "ewa", "TRANSFER"), Arrays.asList(shown.values().toArray()));
    }

    @Test
    public void editOfADeactivatedUserShowsOnlyTheUserAndTheAssignment() {
        HashMap<String, String> data = new HashMap<>();
        data.put("deactivatedUsername", "jan");
        data.put("processAssignment", "KEEP");
        data.put("delegationUser", "anna");
        LinkedHashMap<String, String> shown = new EditDeactivatedUserFormatter().format(data);
        // LinkedHashMap's toString lists keys in insertion order; delegationUser is given but does
        // not appear.
        assertEquals("{DEACTIVATED_USERNAME=jan, PROCESS_ASSIGNMENT=KEEP}", shown.toString());
    }
}
