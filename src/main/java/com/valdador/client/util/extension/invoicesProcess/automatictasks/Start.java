/*
 * Prepares an invoice process's context when the process starts. It reads the context by process
 * id and looks up the company's country configuration. For countries whose sap_country flag is not
 * "NO", it then pads the supplier number, loads the supplier's details, derives the net value and
 * fetches an exchange rate. For every country, it strips a .PDF suffix from barcode_no, maps
 * credit_memo to YES or NO, and writes the whole map back with one setProcessContext call. The
 * isSapCountry flag set in step 1 gates steps 2 to 4.
 */
package com.valdador.client.util.extension.invoicesProcess.automatictasks;

import com.valdador.client.util.extension.Tools;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

/**
 * Has no state of its own; execute is the single static entry point, and each step reads keys that
 * earlier steps may have written into the same context map.
 */
public class Start {
    public static Logger log = Logger.getLogger(Start.class);

    /**
     * Both parameters must carry String values. Any exception after reading them is logged and
     * rethrown, so the context is then not saved at all and the task fails.
     */
    public static void execute(AppParameter processid, AppParameter activityid) throws Exception {
        log.trace("*** SendInitDataToSap application ***");
        String sProcessId = (String) processid.the_value;
        String sActivityid = (String) activityid.the_value;
        try {
            // The translator is used only to build the admin comment added when no supplier row is
            // found in step 2.
            Translator t = Translators.get("translator_server");
            ProcessService ps = ServiceFactory.getProcessService();
            // The steps below expect company_code, currency, supplier_no, barcode_no and
            // credit_memo to be present. A null in any of them throws a NullPointerException on
            // the first equals or toString call, which fails the task.
            Map<String, Object> ctx = ps.getProcessContext(sProcessId);

            // -------------------------------------------------------------------------------------------------------------------
            log.debug("1. Pobranie country_symbol po company code");
            String company_code = (String) ctx.get("company_code");
            log.debug("Company code: " + company_code);
            // Defaults to true, so an empty company code or a missing configuration row still lets
            // steps 2 to 4 run.
            boolean isSapCountry = true;
            if (!company_code.equals("")) {
                SQLFinder finder = FinderFactory.getSQLFinder();
                SQLBuilder qb = new SQLBuilder();
                qb.setQuery("select currency, countrysymbol, sapcountry from pr_countryconfig where companycode = :company_code");
                qb.setParameter("company_code", company_code);
                // Only the first row is used if several configuration rows match the company code.
                List<Map<String, Object>> result = finder.find(qb);
                if (result.size() == 0) {
                    log.debug("W tabeli konfiguracyjnej brakuje konfiguracji dla " + company_code);
                } else {
                    ctx.put("default_currency", (String) result.get(0).get("currency"));
                    // A currency already set in the context is kept; only an empty one is replaced
                    // by the company's default currency.
                    if (ctx.get("currency").equals("")) {
                        ctx.put("currency", (String) result.get(0).get("currency"));
                    }
                    ctx.put("country_symbol", (String) result.get(0).get("countrysymbol"));
                    ctx.put("sap_country", (String) result.get(0).get("sapcountry"));
                    // Sets rate to 1 whenever a configuration row is found; step 4 may replace it
                    // with a looked-up rate.
                    ctx.put("rate", 1d);
                    log.debug("SAP COUNTRY: " + ctx.get("sap_country"));
                    // Only the exact value "NO" turns the flag off; "no", "N" or any other value
                    // keep steps 2 to 4 active.
                    if (ctx.get("sap_country").equals("NO"))
                        isSapCountry = false;
                }
            } else {
                log.warn("Pomijam pobranie country symbol i default_currency. Powod: kcompany_code jest pusty");
            }
            // -------------------------------------------------------------------------------------------------------------------
            log.debug("2. Pobranie danych kontrahenta po nr = " + ctx.get("supplier_no"));
            SQLBuilder qb = new SQLBuilder();
            SQLFinder finder = FinderFactory.getSQLFinder();
            if (isSapCountry) {
                String supplier_no = (String) ctx.get("supplier_no");
                if (!supplier_no.equals("")) {
                    // Left-pads with zeros to ten characters, e.g. "12345" gets a 5-character fill
                    // and becomes "0000012345"; numbers of ten or more characters are left as they
                    // are.
                    if (supplier_no.length() < 10) {
                        char[] fill = new char[10 - supplier_no.length()];
                        Arrays.fill(fill, '0');
                        supplier_no = new String(fill) + supplier_no;
                        // The padded number is written back so that the saved context holds the
                        // same value the supplier query used.
                        ctx.put("supplier_no", supplier_no);
                    }
                    // The query text is loaded from the database by key, so it must bind the
                    // parameters named "suplier_name" (which carries the supplier number) and
                    // "company_code".
                    qb.setQuery(Tools.getQueryFromDB("StartInvoice - SuplierName"));
                    qb.addScalar("supplier_name", StandardBasicTypes.STRING);
                    qb.addScalar("supplier_tax", StandardBasicTypes.STRING);
                    qb.addScalar("supplier_no", StandardBasicTypes.STRING);
                    qb.addScalar("supplier_address", StandardBasicTypes.STRING);
                    qb.addScalar("supplier_city", StandardBasicTypes.STRING);
                    qb.addScalar("supplier_payment", StandardBasicTypes.STRING);
                    qb.setParameter("suplier_name", supplier_no);
                    qb.setParameter("company_code", company_code);
                    List<Map<String, Object>> result = finder.find(qb);
                    if (!result.isEmpty()) {
                        log.debug("Udalo sie pobrac dane o kontrahencie z bazy. Liczba wynikow: " + result.size());
                        ctx.put("supplier_name", result.get(0).get("supplier_name"));
                        ctx.put("supplier_tax_id", result.get(0).get("supplier_tax"));
                        ctx.put("supplier_address", result.get(0).get("supplier_address"));
                        ctx.put("supplier_city", result.get(0).get("supplier_city"));
                        ctx.put("supplier_payment_condit", result.get(0).get("supplier_payment"));
                    } else {
                        // When no supplier matches, only an admin comment is added, and the
                        // supplier fields keep whatever values the context already had.
                        Tools.addCommentAsAdmin(t.getMessage("invoice_start_msg1", new Object[]{supplier_no, company_code}), sActivityid, sProcessId);
                    }

                }
            } else
                log.debug("2. Pomijamy dla krajów niesapowych");
            // -------------------------------------------------------------------------------------------------------------------
            log.debug("3. Obliczenie wartosci netto na podstawie brutto i vat");
            if (isSapCountry) {
                // Both values must be stored as Double, because the cast unboxes them, e.g. gross
                // 123.0 and vat 23.0 give net_value 100.0.
                double gross_value = (double) ctx.get("gross_value");
                double vat = (double) ctx.get("vat");
                log.debug("Brutto= " + gross_value + ", VAT= " + vat);
                ctx.put("net_value", (gross_value - vat));
            } else
                log.debug("3. Pomijamy dla krajów niesapowych");
            // -------------------------------------------------------------------------------------------------------------------
            log.debug("4. Pobranie kursu dla waluty " + ctx.get("currency"));
            if (isSapCountry) {
                String default_currency = (String) ctx.get("default_currency");
                String currency = (String) ctx.get("currency");
                // default_currency is usually set only by step 1, so without a configuration row
                // this branch is skipped and rate is not touched.
                if (default_currency != null && !default_currency.equals("") && currency != null && !currency.equals("")) {
                    if (default_currency.equals(currency)) {
                        log.debug("Waluty są takie same. Rate=1");
                        ctx.put("rate", Double.valueOf("1.00"));
                    } else {
                        log.debug("Waluty sa rozne, pobieramy kurs z bazy");
                        qb = new SQLBuilder();
                        qb.setQuery(Tools.getQueryFromDB("StartInvoice - Currency"));
                        qb.addScalar("currency", StandardBasicTypes.STRING);
                        // Rate is read as a string and parsed into a Double when it is stored in
                        // the context.
                        qb.addScalar("rate", StandardBasicTypes.STRING);
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        String invoice_date = (String) ctx.get("invoice_date");
                        // Dashes are removed so a yyyy-MM-dd value fits the yyyyMMdd pattern. The
                        // rate is looked up for the day before the invoice date, or for yesterday
                        // when no date is given.
                        if (!invoice_date.equals("")) {
                            invoice_date = invoice_date.replace("-", "");
                            calendar.setTime(sdf.parse(invoice_date));
                            calendar.add(Calendar.DATE, -1);
                        } else
                            calendar.add(Calendar.DATE, -1);
                        // The rate converts from the invoice currency to the company default, and
                        // both codes are upper-cased before they are bound.
                        qb.setParameter("currency_from", currency.toUpperCase());
                        qb.setParameter("currency_to", default_currency.toUpperCase());
                        qb.setParameter("date", sdf.format(calendar.getTime()));
                        List<Map<String, Object>> result = finder.find(qb);
                        if (!result.isEmpty()) {
                            log.debug("Pobrany rate: " + result.get(0).get("rate"));
                            // Only the first row's rate is used; a non-numeric value throws
                            // NumberFormatException and fails the task.
                            ctx.put("rate", Double.valueOf(result.get(0).get("rate").toString()));
                        } else {
                            // Without a rate row, rate keeps its existing value, which is 1 when
                            // step 1 found a configuration.
                            log.warn("Brak kursu w bazie");
                        }
                    }
                } else
                    log.debug("defaultCurrency lub currency jest puste");
            } else
                log.debug("4. Pomijamy dla krajów niesapowych");
            // -------------------------------------------------------------------------------------------------------------------
            log.debug("5. Usunięcie z barcode no rozszerzenia .PDF. Org. Barcode_no: " + ctx.get("barcode_no"));
            String barcode_no = (String) ctx.get("barcode_no");
            // The check ignores case, e.g. "scan.pdf" and "SCAN.PDF" both lose their last four
            // characters and become "scan" and "SCAN".
            if (barcode_no.toUpperCase().endsWith(".PDF")) {
                barcode_no = barcode_no.substring(0, barcode_no.length() - 4);
            }
            ctx.put("barcode_no", barcode_no);
            // -------------------------------------------------------------------------------------------------------------------
            log.debug("6. Jeżeli CREDIT_MEMO jest ustawione na X, to zmieniamy wartosc na YES");
            // "x" or "X" become "YES"; every other value, including "", becomes "NO".
            if (ctx.get("credit_memo").toString().equalsIgnoreCase("X"))
                ctx.put("credit_memo", "YES");
            else ctx.put("credit_memo", "NO");
            // -------------------------------------------------------------------------------------------------------------------
            ps.setProcessContext(sProcessId, ctx);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The exception is rethrown after logging so the caller sees the failure.
            throw e;
        }

    }

}
