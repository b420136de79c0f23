/*
 * Runs several invoice and purchase-request form validators the way a form calls them, each with a
 * shared form, an errors object to fill and validator parameters made by p. setUp installs stub
 * beans for the comment service, activity service and process finder, then points the form at
 * process p1, activity act_2. The stubs are built by proxy, which sends every interface call to
 * one Answer lambda, and by process, which answers a process id or an index value. Each test
 * checks the global, field or confirmation lists that the validator fills. tearDown closes the
 * installed beans.
 */
package com.valdador.client.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valdador.client.util.extension.invoicesProcess.validators.InvoicesWithMismatch_SendToApproval;
import com.valdador.client.util.extension.invoicesProcess.validators.ValidateAmountsInForm;
import com.valdador.client.util.extension.purchaserequestion.validators.ValidateDecisionProcess_createpo;
import com.valdador.client.util.extension.purchaserequestion.validators.ValidateProcurementProcess_gotorfq_createpo;
import com.valdador.client.util.extension.purchaserequestion.validators.ValidatePurchaseRequest_request;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The form validators of 004 that had no test, as the form calls them on sending an activity: the form, the
 * errors to fill and the validator's parameters (the values of the variables it is set up with).
 */
public class ClientFormValidatorsTest {

    /**
     * Holds the beans installed in setUp so that tearDown can close them.
     */
    private TestBeans beans;
    /**
     * A fresh form and error list per test, because JUnit makes a new instance for each test
     * method.
     */
    private final CustomActivityForm form = new CustomActivityForm();
    private final ValidationErrors errors = new ValidationErrors();

    @Before
    public void setUp() {
        // The expected messages are English translations, so the locale has to be fixed before any
        // validator translates.
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        Comment elsewhere = new Comment();
        elsewhere.setActivityId("act_1");
        Comment here = new Comment();
        // This id differs from the form's "act_2" only in case, yet the comment test expects
        // process p1 to pass.
        here.setActivityId("ACT_2");
        // The comment service gives process p1 both comments and any other process only the one
        // from act_1. The activity service answers null to every call. The finder returns p1 and
        // p2, both with invoice FV/1.
        beans = TestBeans.install(
                "commentService", proxy(CommentService.class, args -> "p1".equals(args[0]) ? Arrays.asList(elsewhere, here)
                        : Collections.singletonList(elsewhere)),
                "activityService", proxy(ActivityService.class, args -> null),
                "processFinder", proxy(ProcessFinder.class, args -> Arrays.asList(process("p1", "FV/1", "Acme"),
                        process("p2", "FV/1", "Beta"))));
        // Process p1 matches the comment stub's special case. It is also the process that the
        // uniqueness check must leave out.
        form.setProcessId("p1");
        form.setActivityId("act_2");
        form.setProcessDefId("invoices");
    }

    @After
    public void tearDown() {
        // Closing the beans registered in setUp keeps one test's stubs from reaching the next
        // test.
        beans.close();
    }

    @Test
    public void mismatchSendToApprovalWantsACostCentreOrInvestmentOrderPerRowAndEqualTotals() {
        // There are three rows. Row 1 has an investment order, row 3 has a cost centre, and row 2
        // has neither but has internal order IO2. Only row 2 is wrong. The nets add up to
        // 10+20+30=60, which differs from the total tnv of 50.
        new InvoicesWithMismatch_SendToApproval().validate(form, errors, p("io", "IO1;;"), p("cc", ";;CC3"), p("int", ";IO2;"),
                p("vr", ""), p("net", "10;20;30"), p("vat", "23.00;23;8"), p("nv", "60"), p("tnv", "50"));
        assertEquals(Arrays.asList("Row 2: give an investment order or a cost centre.", "Row 2: an internal order needs a cost centre."),
                errors.getGlobalErrors());
        // The totals mismatch is reported on the total_net_value field, not among the global
        // errors.
        assertEquals(Collections.singletonList("The total net value must equal the net value 60."),
                errors.getFormFieldErrors().get("total_net_value"));
    }

    @Test
    public void amountsInFormCompareTheGrossValueWithTheTablesSums() {
        // The table nets are 60 plus 40, which is 100, and the trailing empty row of "60;" adds
        // nothing. The VAT is 13.8 plus 9.2, which is 23. So the table sums to 123, against a
        // gross of 123.01.
        new ValidateAmountsInForm().validate(form, errors, p("n", "100"), p("v", "23"), p("g", "123.01"),
                p("pon", "60;"), p("pov", "13.8"), p("accn", "40"), p("accv", "9.2"));
        assertEquals(Collections.singletonList("The gross value 123.01 differs from the sum of the table 123."), errors.getGlobalErrors());
    }

    @Test
    public void purchaseRequestRequestChecksNothing() {
        // With empty type and cost-centre parameters no error is expected.
        new ValidatePurchaseRequest_request().validate(form, errors, p("type", ""), p("cc", ""));
        assertFalse(errors.hasErrors());
    }

    @Test
    public void decisionProcessCreatePoIsThePurchaseRequestCheck() {
        // Same parameters and same empty result as the purchase-request check above.
        new ValidateDecisionProcess_createpo().validate(form, errors, p("type", ""), p("cc", ""));
        assertFalse(errors.hasErrors());
    }

    @Test
    public void procurementProcessGoToRfqIsThePurchaseRequestCheck() {
        new ValidateProcurementProcess_gotorfq_createpo().validate(form, errors, p("type", ""), p("cc", ""));
        assertFalse(errors.hasErrors());
    }

    @Test
    public void addingCommentPassesOnlyWithACommentOfThisActivity() {
        // Process p1 has a comment whose activity is "ACT_2", which is accepted for the form's
        // "act_2".
        new ValidateAddingComment().validate(form, errors);
        assertFalse(errors.hasErrors());

        // Process p2 only has act_1's comment. The error list still holds the first call's result,
        // but that call added nothing, so exactly one message is expected.
        form.setProcessId("p2");
        new ValidateAddingComment().validate(form, errors);
        assertEquals(Collections.singletonList("Add a comment before sending."), errors.getGlobalErrors());
    }

    @Test
    public void completenessOfTableFieldsNamesEachRowWithAnEmptyField() {
        Map<String, String> variables = new HashMap<>();
        variables.put("item", "pen;;desk");
        variables.put("qty", "1;2;");
        form.setVariables(variables);
        // The ids are quoted and separated by spaces, and @row in the alert is replaced by the row
        // number counted from 1. Row 2 lacks an item and row 3 lacks a quantity.
        new ValidateCompletenessOfTableFields().validate(form, errors, p("ids", "'item qty'"), p("alert", "Row @row is not complete"));
        assertEquals(Arrays.asList("Row 2 is not complete", "Row 3 is not complete"), errors.getGlobalErrors());
    }

    @Test
    public void grossAmountsAskForConfirmationWhenNetAndVatDoNotAddUp() {
        // 100 + 50 + 23 + 11.5 = 184.5 equals the gross, and the trailing empty net row is
        // ignored, so there is no confirmation.
        new ValidateGrossAmounts().validate(form, errors, p("net", "100;50;"), p("vat", "23;11.5"), p("gross", "184.5"), p("msg", "Check the gross"));
        assertFalse(errors.hasConfirmations());
        // A gross of 185 is 0.5 off. The mismatch goes into the confirmations, not the errors,
        // with the msg text unchanged.
        new ValidateGrossAmounts().validate(form, errors, p("net", "100;50"), p("vat", "23;11.5"), p("gross", "185"), p("msg", "Check the gross"));
        assertEquals(Collections.singletonList("Check the gross"), errors.getConfirmations());
    }

    @Test
    public void uniquenessReportsOtherProcessesWithTheSameValues() {
        form.setVariables(Collections.singletonMap("invoice_no", "FV/1"));
        // The in and out parameters are JSON arrays of names. Each @name@ in the alert is filled
        // from the other process, so the form's own process p1 is not reported and only Beta is.
        new ValidateUniqueness().validate(form, errors, p("in", "[\"invoice_no\"]"), p("out", "[\"supplier\"]"),
                p("alert", "Invoice @invoice_no@ of @supplier@ exists already."));
        assertEquals(Collections.singletonList("Invoice FV/1 of Beta exists already."), errors.getGlobalErrors());
    }

    @Test
    public void variableReqAsksForAnEmptyVariableWithItsMessage() {
        // The parameter's id names the field and its blank value counts as empty. The msg value is
        // a translation key, whose English text is expected on the supplier field.
        new ValidateVariableReq().validate(form, errors, new CustomParameter("supplier", " "), p("msg", "to_send_comment"));
        assertEquals(Collections.singletonList("Add a comment before sending."), errors.getFormFieldErrors().get("supplier"));
    }

    /**
     * Shortens the validator parameters to an id and a value.
     */
    private static CustomParameter p(String id, String value) {
        return new CustomParameter(id, value);
    }

    /**
     * Receives the call's arguments whatever method was called.
     */
    interface Answer {
        Object answer(Object[] args);
    }

    /**
     * Every method of the proxied interface returns the same answer. A no-argument call passes an
     * empty array, so the answer never sees null.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> answer.answer(args == null ? new Object[0] : args)));
    }

    /**
     * getProcessId returns the id. Any other method is answered as an index lookup keyed by its
     * first argument, so it must be called with the index name.
     */
    private static Process process(String id, String number, String supplier) {
        Map<String, Object> indexes = new HashMap<>();
        indexes.put("invoice_no", number);
        indexes.put("supplier", supplier);
        return (Process) Proxy.newProxyInstance(Process.class.getClassLoader(), new Class<?>[] { Process.class },
                (p, m, args) -> m.getName().equals("getProcessId") ? id : indexes.get(args[0]));
    }
}
