/*
 * Calls each form validator of the invoice process directly, with a hand-built CustomActivityForm
 * and CustomParameter array, and inspects the ValidationErrors it fills. form turns alternating
 * name/value strings into the variable map and fixes the activity, user and action. validate pairs
 * parameter ids and values the same way, and table supplies the parameters that the column
 * validators take. Table variables hold one value per row joined by ";", so "Z1;" is row 0 filled
 * and row 1 empty. Only the comment validator needs a bean, installed just for its test.
 */
package com.talrarex.util.extension.procesfaktur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.extension.procesfaktur.validators.AttributionTableColumnsValidator;
import com.talrarex.util.extension.procesfaktur.validators.CodeHAttributionTableValidator;
import com.talrarex.util.extension.procesfaktur.validators.CommentValidator;
import com.talrarex.util.extension.procesfaktur.validators.EmptyVariableSetValidator;
import com.talrarex.util.extension.procesfaktur.validators.FormVariablesValidator;
import com.talrarex.util.extension.procesfaktur.validators.MerchantOrdersTableColumnsValidator;
import com.talrarex.util.extension.procesfaktur.validators.OrdersTableColumnsValidator;
import com.talrarex.util.extension.procesfaktur.validators.PaymentTableColumnsValidator;
import com.talrarex.util.extension.procesfaktur.validators.SendToOtherUserValidator;
import com.talrarex.util.extension.procesfaktur.validators.SubstantiveDescriptionValidator;
import com.talrarex.util.extension.procesfaktur.validators.TaxCommitmentDateVatTableValidator;
import com.talrarex.util.extension.procesfaktur.validators.ValidateNetAmountBeforeTaxAcceptance;
import com.talrarex.util.extension.procesfaktur.validators.ValidateNetAmountOnTaxAcceptance;
import com.talrarex.util.extension.procesfaktur.validators.VatTableColumnsValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.util.object.ValidationErrors.VariableSetFieldError;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.CommentService;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The form validators of the invoice process (proces faktur), each called as the form calls a custom validator:
 * the activity's form (its variables, table columns as ";"-separated rows) and the parameters configured for it.
 */
public class ProcesFakturValidatorsTest {

    /**
     * variables must come in name/value pairs: an odd count throws ArrayIndexOutOfBoundsException,
     * and a repeated name keeps its last value.
     */
    private static CustomActivityForm form(String activityDefId, String... variables) {
        CustomActivityForm form = new CustomActivityForm();
        form.setActivityDefId(activityDefId);
        form.setActivityId("act_1");
        form.setUserId("jkowalski");
        form.setActionName("przekaz_do_akceptacji");
        Map<String, String> vars = new HashMap<String, String>();
        for (int i = 0; i < variables.length; i += 2) {
            vars.put(variables[i], variables[i + 1]);
        }
        form.setVariables(vars);
        return form;
    }

    private static ValidationErrors validate(CustomValdadorFormValidator validator, CustomActivityForm form, String... idsAndValues) {
        // An odd count silently drops the last string; the tests pass null as value, so each
        // parameter's content is in its id.
        CustomParameter[] parameters = new CustomParameter[idsAndValues.length / 2];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = new CustomParameter(idsAndValues[2 * i], idsAndValues[2 * i + 1]);
        }
        ValidationErrors errors = new ValidationErrors();
        validator.validate(form, errors, parameters);
        return errors;
    }

    /** A table of the given id and name whose listed columns must be filled in every row (tableId, tableName, notEmpty, columns). */
    private static String[] table(String columns) {
        // Eight strings become four parameters with the ids "3", "Dekret", "true" and the
        // bracketed column list, all with null values.
        return new String[] {"3", null, "Dekret", null, "true", null, columns, null};
    }

    /**
     * Requiring exactly one cell error makes a test fail if the validator also flags cells other
     * than the one expected.
     */
    private static VariableSetFieldError onlyCellError(ValidationErrors errors) {
        assertEquals(1, errors.getVariableSetFieldErrors().size());
        return errors.getVariableSetFieldErrors().get(0);
    }

    @Test
    public void attributionTableCodeMarkedRequiredByTheColumnCharacteristicsMustBeFilled() {
        // Only kod_b is marked "W". The characteristics sit in row 1 after an empty row 0, and
        // kod_b is "B1;", filled in row 0 and empty in row 1, so the one error is row 1, kod_b.
        String characteristics = "{\"kod_b\":\"W\",\"kod_c\":\"\",\"kod_d\":\"\",\"kod_e\":\"\",\"kod_f\":\"\",\"kod_g\":\"\","
                + "\"kod_h\":\"\",\"kod_i\":\"\",\"kod_j\":\"\"}";
        CustomActivityForm form = form("ksiegowanie", "opis", "a;b", "charakterystyka_kolumn", ";" + characteristics,
                "kod_b", "B1;", "kod_c", ";", "kod_d", ";", "kod_e", ";", "kod_f", ";", "kod_g", ";", "kod_h", ";", "kod_i", ";", "kod_j", ";");
        VariableSetFieldError error = onlyCellError(validate(new AttributionTableColumnsValidator(), form, table("[opis]")));
        assertEquals(1, error.getRow());
        assertEquals("kod_b", error.getFieldId());
    }

    @Test
    public void codeHIsRequiredInRowsWhoseCodeFIsRef() {
        // Both rows have an empty kod_h, but only row 1 has kod_f "REF", so only row 1 is
        // reported; the parameter id "2" comes back as the variable set id.
        CustomActivityForm form = form("opis", "kod_f", "ABC;REF", "kod_h", ";");
        VariableSetFieldError error = onlyCellError(validate(new CodeHAttributionTableValidator(), form, "2", null));
        assertEquals("2", error.getVariableSetId());
        assertEquals(1, error.getRow());
    }

    @Test
    public void actionNeedsACommentOnTheActivity() {
        // Answering an empty list to getCommentsForActivity means the activity has no comment;
        // try-with-resources removes the bean again after the test.
        CommentService comments = (CommentService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CommentService.class},
                (proxy, method, args) -> method.getName().equals("getCommentsForActivity") ? Collections.emptyList() : null);
        try (TestBeans beans = TestBeans.install("commentService", comments)) {
            ValidationErrors errors = validate(new CommentValidator(), form("opis"));
            assertEquals(Collections.singletonList("Wybrana akcja wymaga dodania komentarza."), errors.getGlobalErrors());
        }
    }

    @Test
    public void emptyTableIsAGlobalErrorNamingTheTable() {
        // The parameters are ("4", null), ("Tabela VAT", null) and ("kod_podatku_vat", ""). The
        // form has no kod_podatku_vat variable at all, and the message names the table from the
        // second id.
        ValidationErrors errors = validate(new EmptyVariableSetValidator(), form("opis"), "4", null, "Tabela VAT", null, "kod_podatku_vat", "");
        assertEquals(Collections.singletonList("Tabela < Tabela VAT > nie może być pusta."), errors.getGlobalErrors());
    }

    @Test
    public void requiredNumericFieldMayNotBeZero() {
        // Both fields are listed as required and nr_faktury is filled, so only kwota_brutto,
        // holding "0", has an error.
        ValidationErrors errors = validate(new FormVariablesValidator(), form("opis", "kwota_brutto", "0", "nr_faktury", "FV/1"),
                "[kwota_brutto#nr_faktury]", null);
        assertEquals(Collections.singleton("kwota_brutto"), errors.getFormFieldErrors().keySet());
    }

    @Test
    public void merchantOrdersTableIsCheckedOnlyForCooperationInvoicesOfCompany05() {
        // The same one-row table with an empty order number gives no error for company "02" and
        // one global error for "05".
        String[] table = table("[nr_zamowienia_han]");
        assertFalse(validate(new MerchantOrdersTableColumnsValidator(),
                form("opis", "rodzaj_faktury", "Kooperacja", "symbol_spolki", "02", "nr_zamowienia_han", ""), table).hasErrors());
        assertEquals(1, validate(new MerchantOrdersTableColumnsValidator(),
                form("opis", "rodzaj_faktury", "Kooperacja", "symbol_spolki", "05", "nr_zamowienia_han", ""), table).getGlobalErrors().size());
    }

    @Test
    public void ordersTableIsCheckedForStockInvoices() {
        // "Z1;" leaves row 1 empty, so that is the reported row.
        ValidationErrors errors = validate(new OrdersTableColumnsValidator(),
                form("opis", "rodzaj_faktury", "Magazynowa", "nr_zamowienia", "Z1;"), table("[nr_zamowienia]"));
        assertEquals(1, onlyCellError(errors).getRow());
    }

    @Test
    public void paymentTableMayNotBeEmpty() {
        // The message takes the table name "Dekret" from table() and wraps it in bold markup,
        // unlike the message of the empty-table validator.
        ValidationErrors errors = validate(new PaymentTableColumnsValidator(), form("opis", "sposob_platnosci", ""), table("[sposob_platnosci]"));
        assertEquals(Collections.singletonList("Tabela <b> Dekret </b> nie może być pusta."), errors.getGlobalErrors());
    }

    @Test
    public void taskCannotBeSentToTheUserDoingIt() {
        // "JKOWALSKI" differs from the form's user only in case and is still refused, on the field
        // "osoba", so the comparison ignores case.
        ValidationErrors errors = validate(new SendToOtherUserValidator(), form("opis"), "osoba", null, "osoba_login", "JKOWALSKI");
        assertEquals(Collections.singleton("osoba"), errors.getFormFieldErrors().keySet());
    }

    @Test
    public void substantiveDescriptionRefusesMpkOfOtherOwners() {
        // The owner list holds a login besides the form's user; the result is one global error and
        // no cell error.
        ValidationErrors errors = validate(new SubstantiveDescriptionValidator(),
                form("opis", "wlasciciel_mpk_login", "jkowalski;anowak", "symbol_spolki", "01"));
        assertEquals(1, errors.getGlobalErrors().size());
        assertTrue(errors.getVariableSetFieldErrors().isEmpty());
    }

    @Test
    public void taxCommitmentDateIsRequiredUnlessTheVatCodeEndsWithN() {
        // Values "23N", "NGT" and "23" with all dates empty; only row 2 is reported.
        CustomActivityForm form = form("opis", "kod_podatku_vat", "23N;NGT;23", "data_zobowiazania_podat", ";;");
        assertEquals(2, onlyCellError(validate(new TaxCommitmentDateVatTableValidator(), form, "4", null)).getRow());
    }

    @Test
    public void netAmountMustEqualTheSumOfTheTables() {
        // 60 + 30 + 5 + 5 = 100 matches kwota_netto "100"; changing it to "101" through the form's
        // own variable map gives one global error.
        CustomActivityForm form = form("opis", "kwota_netto", "100", "wartosc_netto_dekret", "60;30",
                "wart_z_fakt_tab_zam", "5", "w_net_z_fakt_t_zam_han", "5");
        assertFalse(validate(new ValidateNetAmountBeforeTaxAcceptance(), form).hasErrors());
        form.getVariables().put("kwota_netto", "101");
        assertEquals(1, validate(new ValidateNetAmountBeforeTaxAcceptance(), form).getGlobalErrors().size());
    }

    @Test
    public void grossAmountMustAlsoEqualTheVatTable() {
        // The VAT table's net 90 plus VAT 23 gives 113, not the gross 123, and the single error
        // names the VAT table.
        CustomActivityForm form = form("opis", "kwota_brutto", "123", "wartosc_netto_dekret", "100", "wart_z_fakt_tab_zam", "",
                "w_net_z_fakt_t_zam_han", "", "kwota_vat_tab_vat", "23", "kwota_netto_tab_vat", "90");
        ValidationErrors errors = validate(new ValidateNetAmountOnTaxAcceptance(), form);
        assertEquals(1, errors.getGlobalErrors().size());
        assertTrue(errors.getGlobalErrors().get(0).contains("Tabela VAT"));
    }

    @Test
    public void vatTableCellsMustBeFilled() {
        // ";23" leaves row 0 empty, so that is the reported row.
        ValidationErrors errors = validate(new VatTableColumnsValidator(), form("opis", "kod_podatku_vat", ";23"), table("[kod_podatku_vat]"));
        assertEquals(0, onlyCellError(errors).getRow());
    }
}
