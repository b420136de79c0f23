/*
 * Checks three validators of the owner table. Each case fills a fresh form with the owner list
 * and, when given, the list of all owners, then compares the global errors the validator adds. The
 * cases show that owners are compared as whole logins in any order, not as substrings.
 */
package com.talrarex.util.extension.procesKorespondencjiPrzychodzacej;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.List;

import org.junit.Test;

/**
 * The incoming correspondence process's validators of the owner table, as the form calls them with
 * the form's variables (owner logins joined with ";").
 */
public class OwnerListValidatorsTest {

    private static List<String> errors(CustomValdadorFormValidator validator, String owners, String allOwners) {
        CustomActivityForm form = new CustomActivityForm();
        form.getVariables().put("wlasciciel_login", owners);
        // A null list leaves the variable out of the form, for the validator that needs only the
        // owner table.
        if (allOwners != null) {
            form.getVariables().put("wszyscy_wlasciciele_log", allOwners);
        }
        ValidationErrors errors = new ValidationErrors();
        validator.validate(form, errors);
        return errors.getGlobalErrors();
    }

    @Test
    public void confirmingReceiptRejectsRepeatedAndAddedOwners() {
        CustomValdadorFormValidator validator = new WalidacjaPotwierdzOtrzymaniePkp();
        // The same two owners in another order, with one of all owners left out, give no error.
        assertEquals(List.of(), errors(validator, "anowak;jkowalski", "jkowalski;anowak;pwisniewski"));
        assertEquals(List.of("Proszę usunąć powtórzenia w tabeli właścicieli."),
                errors(validator, "anowak;jkowalski;anowak", "jkowalski;anowak"));
        // A login missing from the list of all owners counts as added.
        assertEquals(List.of("Usuń dodanych właścicieli."), errors(validator, "anowak;ewa", "jkowalski;anowak"));
    }

    @Test
    public void theOwnerTableMustHoldOwnersEachOnce() {
        CustomValdadorFormValidator validator = new Walidacja_lista_wlascicieli_pkp();
        // An empty string counts as no owners at all.
        assertEquals(List.of("Dodaj właścicieli do tabeli."), errors(validator, "", null));
        assertEquals(List.of("Proszę usunąć powtórzenia w tabeli właścicieli."), errors(validator, "ewa;ewa", null));
        assertEquals(List.of(), errors(validator, "ewa;jan", null));
    }

    @Test
    public void handingOverNeedsSomeoneNotYetAnOwner() {
        CustomValdadorFormValidator validator = new WalidacjaPotwierdziPrzekazPkp();
        // Handing over needs a login that is not among all owners, so the same owners, or fewer of
        // them, are both rejected.
        assertEquals(List.of("Dodaj osobę do przekazania."), errors(validator, "jkowalski;anowak", "jkowalski;anowak"));
        assertEquals(List.of("Dodaj osobę do przekazania."), errors(validator, "anowak", "jkowalski;anowak"));
        assertEquals(List.of(), errors(validator, "anowak;ewa", "jkowalski;anowak"));
    }

    @Test
    public void handingOverToSomeoneWhoseLoginIsPartOfAnOwnersLoginIsAllowed() {
        CustomValdadorFormValidator validator = new WalidacjaPotwierdziPrzekazPkp();
        // "nowak" is contained in "anowak" but still counts as a new login, so the check does not
        // match substrings.
        assertEquals(List.of(), errors(validator, "anowak;nowak", "jkowalski;anowak"));
    }
}
