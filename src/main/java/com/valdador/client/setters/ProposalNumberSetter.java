/*
 * Builds a proposal number from the criterion in the first parameter, the current month and year,
 * and a database sequence, and returns it as a single-entry map under the key numer_wniosku. The
 * criterion is reduced to one letter. That letter, with the month and year, names the sequence,
 * which is created on first use before its next value is formatted into the number.
 */
package com.valdador.client.setters;

import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Setter(description = "Generowanie numeru wniosku na podstawie szablonu", parameters = { "Kryterium", "Zmienna" })
public class ProposalNumberSetter implements VariablesSetter {

    private static final Logger log = LoggerFactory.getLogger(ProposalNumberSetter.class);
    private SequenceService sequencer;

    public ProposalNumberSetter() {
        this.sequencer = ServiceFactory.getSequenceService();
    }

    @Override
    public Map<String, Object> set(AcceptanceActivityForm form, CustomParameter... params) {
        String criteria = params[0].getValue();
        char cond = getCriteria(criteria);
        log.debug("Parametr: {} Kryterium: {}", criteria, cond);
        DecimalFormat monthForm = new DecimalFormat("00");
        DecimalFormat number = new DecimalFormat("000");
        Calendar cal = Calendar.getInstance();

        // Calendar.MONTH counts from zero, hence the +1. Subtracting 2000 gives a two-digit year
        // within 2000–2099, such as 24 for 2024. The year is not padded, so 2005 gives 5.
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR) - 2000;
        String formMonth = monthForm.format(month);

        // Each letter, month and year has its own sequence, so numbering starts over each month,
        // for example B_03_24 for criterion 'B' in month 3 of year 24.
        String seqName = cond + "_" + formMonth + "_" + year;

        if (!sequencer.sequenceExist(seqName)) {
            sequencer.createSequence(seqName, 0, 1);
        }

        Long numberSeq = sequencer.getNextSequenceValue(seqName);
        // With letter B, month 03, year 24 and a sequence value of 7, this gives W/B/007/03/24.
        // The "000" pattern pads to at least three digits, and a value of 1234 prints in full.
        String propNumb = "W/" + cond + "/" + number.format(numberSeq) + "/" + formMonth + "/" + year;
        log.debug("Wygenerowano wniosek o numerze: {}", propNumb);
        return Collections.singletonMap("numer_wniosku", propNumb);

    }

    // Only these three exact, case-sensitive strings are accepted. Any other value throws
    // IllegalArgumentException, which leaves set without a number, and a null criterion fails on
    // equals.
    private char getCriteria(String criterium) {
        if (criterium.equals("Wniosek zakupowy - budowa")) {
            return 'B';
        }

        if (criterium.equals("Wniosek zakupowy - og\u00f3lne")) {
            return 'O';
        }

        if (criterium.equals("Wniosek zakupowy - produkcja")) {
            return 'P';
        }

        throw new IllegalArgumentException("Wrong proposal variable");
    }
}
