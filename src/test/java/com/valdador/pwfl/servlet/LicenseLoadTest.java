package com.valdador.pwfl.servlet;

import static org.junit.Assert.assertArrayEquals;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.license.License;
import com.valdador.pwfl.license.LicenseData;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The row that LicenseLoad stores for a previewed licence carries the dates field that TrialTimerTask decrypts and
 * checks: "created;last seen", both the licence's created date (no licence is made: the parameters are the eight
 * values that reading a licence gives).
 */
public class LicenseLoadTest {

    @Test
    public void theStoredRowCarriesTheCreatedDateAsItsDates() throws Exception {
        List<String> parameters = Arrays.asList("Firma", "0", "0", "0", "2026-01-05 10:00:00", "2027-01-05 10:00:00", "0", "0");
        License row = LicenseLoad.withDates(new License(), parameters);
        String dates = TextCipher.decrypt(new String(row.getDates()));
        assertArrayEquals(new String[] { "2026-01-05 10:00:00", "2026-01-05 10:00:00" }, dates.split(LicenseData.getDatesSeparator()));
    }
}
