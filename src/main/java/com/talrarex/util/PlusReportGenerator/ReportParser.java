/*
 * Turns a text report schema and a map of named value maps into ReportParsedData holding a
 * document title and a list of ReportElementTable elements. parsePdfSchema splits the schema into
 * sections, recognises title, barcode and table sections by their tags, treats any other section
 * as free layout, and splits each section into element references. Each reference of the form
 * source.id^MARKER is resolved by getValueObject, captioned by getValueDescription and formatted
 * by parseMarkerValue according to its marker (label, date, percent, currency or user real name).
 * The emptyValue text, read from Shark properties in the constructor, replaces null values and,
 * through fillEmptyString, blank cells.
 */
package com.talrarex.util.PlusReportGenerator;

import com.talrarex.i18n.I18N;
import com.valdador.pwfl.util.CastUtils;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * Holds per-instance state, the I18N bundle and emptyValue, so formatting depends on the
 * instance's locale and empty text.
 */
public class ReportParser {

    /**
     * Supplies the locale for decimal symbols in LABEL and CURR formatting and the localized n_a
     * message used as the fallback for emptyValue.
     */
    public I18N oMessage = new I18N();
    public static Logger log = Logger.getLogger(ReportParser.class);

    /**
     * Source ids are the part before the dot in a reference, so activityContext.someId^DATE looks
     * up someId in the map stored under this key.
     */
    public static final String DATA_SOURCE_KEY_ACTIVITY_CONTEXT_MAP = "activityContext";
    public static final String DATA_SOURCE_KEY_PROCESS_CONTEXT_MAP = "processContext";
    /**
     * Key of an optional map from value id to display name; getValueDescription uses it for
     * captions and falls back to the raw id.
     */
    public static final String DATA_SOURCE_KEY_PROCESS_VARIABLE_NAMES_MAP = "processVariableNames";

    /**
     * Top-level splitter: parsePdfSchema cuts the schema at each occurrence and handles each piece
     * as one section, in order.
     */
    public static final String DOCUMENT_SECTIONS_SEPARATOR = "<newDocumentSection>";

    /**
     * Separates elements inside a section; the free-layout branch splits on the same literal text.
     */
    public static final String TAG_SECTION = "<section>";
    /**
     * Prefixed to every value when a braced free-layout element carries several values, so the
     * joined cell text keeps one tag before each value.
     */
    public static final String TAG_ELEMENT = "<element>";
    public static final String TAG_TABLE_BEGIN = "<table>";
    public static final String TAG_TABLE_END = "</table>";
    public static final String TAG_TITLE_BEGIN = "<title>";
    public static final String TAG_TITLE_END = "</title>";
    public static final String TAG_BARCODE_BEGIN = "<barcode>";
    public static final String TAG_BARCODE_END = "</barcode>";
    /**
     * Optional prefix of the first free-layout element giving how many name/value column pairs to
     * lay out; an unparsable count falls back to 1.
     */
    public static final String TAG_COLUMN_AMOUNT_BEGIN = "<columnAmount>";
    public static final String TAG_COLUMN_AMOUNT_END = "</columnAmount>";
    /**
     * Optional prefix of a table section holding semicolon-separated float widths, one per column.
     */
    public static final String TAG_COLUMN_WIDTHS_BEGIN = "<columnWidths>";
    public static final String TAG_COLUMN_WIDTHS_END = "</columnWidths>";

    /**
     * Splits a reference from its format marker: in source.id^CURR the marker is CURR and the
     * lookup uses source and id.
     */
    public static final String MARKER_SEPARATOR = "^";
    /**
     * An empty marker is handled like LABEL by parseMarkerValue.
     */
    public static final String MARKER_LABEL = "LABEL";
    public static final String MARKER_CURRENCY = "CURR";
    public static final String MARKER_PERCENT = "PERC";
    public static final String MARKER_DATE = "DATE";
    public static final String MARKER_REAL_USER_NAME = "RUN";

    /**
     * Text used in place of null values and blank cells; set from configuration in the constructor
     * or by setEmptyValue.
     */
    private String emptyValue;

    public ReportParser() {
        // The configured property wins; the localized n_a message is used only when the property
        // is absent. Construction therefore depends on the Shark engine being reachable.
        String emptyValue = Shark.getInstance().getProperties().getProperty("Report.PDF.EmptyValue");
        this.emptyValue = (emptyValue != null) ? emptyValue : oMessage.getString("n_a");
    }

    public String getEmptyValue() {
        return emptyValue;
    }

    /**
     * The new text applies to every later parse call on this instance.
     */
    public void setEmptyValue(String emptyValue) {
        this.emptyValue = emptyValue;
    }

    /**
     * Blank covers null, empty and whitespace-only input; all three become emptyValue, and any
     * other text is returned unchanged.
     */
    public String fillEmptyString(String tmpVal) {
        if (StringUtils.isBlank(tmpVal)) {
            return emptyValue;
        }

        return tmpVal;
    }

    /**
     * Formats one resolved value by marker, compared case-sensitively: LABEL or an empty marker,
     * DATE, PERC, RUN and CURR each have a branch, and any other marker yields emptyValue. A null
     * value yields emptyValue before any marker is checked, so missing map entries never reach the
     * type casts below.
     */
    private String parseMarkerValue(String sValueMarker, Object object)
            throws NullPointerException, IllegalArgumentException, BaseException {

        if (object == null) {
            return emptyValue;
        }

        // Every DATE result uses this year-month-day pattern; a new instance per call keeps this
        // method free of shared formatter state.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        //LABEL
        if ((sValueMarker.compareTo(MARKER_LABEL) == 0) || (sValueMarker.compareTo("") == 0)) {

            // Floating values get exactly two decimals with '.' as separator whatever the locale,
            // other symbols coming from the bundle locale; 3.14159 becomes 3.14 and 2.5 becomes
            // 2.50. Other types, including Long and String, go through String.valueOf unchanged.
            if ((object instanceof Double) || (object instanceof Float)) {
                DecimalFormat df = new DecimalFormat("0.00");

                DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(oMessage.getBundle().getLocale());
                decimalFormatSymbols.setDecimalSeparator('.');
                df.setDecimalFormatSymbols(decimalFormatSymbols);

                object = df.format(object);
            }

            return String.valueOf(object);
        }

        //DATE
        if (sValueMarker.compareTo(MARKER_DATE) == 0) {

            // A Long is read as milliseconds since the epoch.
            if (object instanceof Long) {
                Date dateTMP = new Date();
                dateTMP.setTime((Long) object);
                return simpleDateFormat.format(dateTMP);
            } else if (object instanceof Date) {
                return simpleDateFormat.format((Date) object);
            } else {

                try {
                    // A String is treated as timestamp text: dashes become slashes for the legacy
                    // Date.parse, and everything from the first '.' on, such as fractional
                    // seconds, is cut off before parsing.
                    String sTemp = ((String) object).replaceAll("-", "/");
                    sTemp = sTemp.substring(0, sTemp.indexOf('.'));
                    long time = Date.parse(sTemp);

                    Date dateTMP = new Date();
                    dateTMP.setTime(time);
                    return simpleDateFormat.format(dateTMP);
                } catch (Exception e) {
                    // Any parse failure, including a string with no '.', which makes substring
                    // throw, returns the input text unchanged.
                    return (String) object;
                }
            }
        }

        //PERCENT
        if (sValueMarker.compareTo(MARKER_PERCENT) == 0) {

            if (object instanceof Long) {
                Long lProc = (Long) object;
                // The long product widens to float and Math.round(float) returns an int, so a Long
                // keeps its whole value and gains two zero decimals: 5 becomes 500, then 5.0, then
                // 5.00.
                int iProc = Math.round(lProc.longValue() * 100);
                float fProc = iProc;
                fProc = fProc / 100;
                String sProc = String.valueOf(fProc);
                // Pads a single decimal digit to two: the slice from '.' is .5 for 0.5, shorter
                // than three characters, so a 0 is appended giving 0.50.
                if (sProc.substring(sProc.indexOf("."), sProc.length()).length() < 3) {
                    sProc = sProc.concat("0");
                }
                return sProc;
            } else if (object instanceof Float) {
                // Rounds to hundredths, half up: 0.125 times 100 is 12.5, Math.round gives 13, and
                // the result is 0.13.
                float fProc = (Float) object;
                int iProc = Math.round(fProc * 100);
                fProc = iProc;
                fProc = fProc / 100;
                String sProc = String.valueOf(fProc);
                if (sProc.substring(sProc.indexOf("."), sProc.length()).length() < 3) {
                    sProc = sProc.concat("0");
                }
                return sProc;
            } else {
                // Any other type is cast to String; spaces are stripped and a decimal comma
                // becomes a dot, so 12,5 parses as 12.5 and prints as 12.50. Text that
                // Float.parseFloat rejects throws out of this method.
                String sTmp = (String) object;
                sTmp = sTmp.replaceAll(" ", "");
                sTmp = sTmp.replaceAll(",", ".");
                float fProc = Float.parseFloat(sTmp);
                int iProc = Math.round(fProc * 100);
                fProc = iProc;
                fProc = fProc / 100;
                String sProc = String.valueOf(fProc);
                if (sProc.substring(sProc.indexOf("."), sProc.length()).length() < 3) {
                    sProc = sProc.concat("0");
                }
                return sProc;
            }
        }

        //RUN
        if (sValueMarker.compareTo(MARKER_REAL_USER_NAME) == 0) {
            // Starts as emptyValue, which is returned when the login text is blank; the value is
            // cast to String, so RUN expects login text.
            String sRealUserName = emptyValue;

            if (!StringUtils.isBlank((String) object)) {

                String sUserName = (String) object;
                // Several logins separated by ';' are each mapped to a real name and joined back
                // with ';' in the same order; a failed lookup keeps that login and logs the error,
                // so one bad entry does not stop the rest.
                if (sUserName.contains(";")) {
                    //Wiele uzytkownikow
                    String[] asUsersName = sUserName.split(";");
                    StringBuilder sbRealUserName = new StringBuilder();
                    for (String sOneUserName : asUsersName) {
                        if (sbRealUserName.length() != 0) {
                            sbRealUserName.append(";");
                        }
                        String sOneRealUserName = sOneUserName;
                        try {
                            sOneRealUserName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(sOneUserName);
                        } catch (Exception e) {
                            log.error("Error during changing username to realname: " + sOneUserName + ":" + e.getMessage(), e);
                        }
                        sbRealUserName.append(sOneRealUserName);
                    }
                    sRealUserName = sbRealUserName.toString();

                } else {
                    //Jeden uzytkownik
                    try {
                        // Single login: the same lookup, falling back to the login itself when the
                        // call throws.
                        sRealUserName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName((String) object);
                    } catch (Exception e) {
                        sRealUserName = (String) object;
                        log.error("Error during changing username to realname: " + sRealUserName + ":" + e.getMessage(), e);
                    }
                }
            }

            return sRealUserName;
        }

        //CURR
        if (sValueMarker.compareTo(MARKER_CURRENCY) == 0) {

            if (object instanceof Long) {
                // getNumberAsCurrencyValue gives a plain string with two decimals, so 1234567
                // becomes 1234567.00.
                String sCurr = getNumberAsCurrencyValue(object);
                String dotShape = ".";
                int dotPos = sCurr.indexOf(dotShape);
                if (dotPos < 0) {
                    dotShape = ",";
                    dotPos = sCurr.indexOf(dotShape);
                }
                // Groups integer digits in threes with spaces, walking left from the separator.
                // For 1234567.00 dotPos is 7; spaces go in at k=4 and then k=1, giving 1 234
                // 567.00, since insertions never shift positions left of k. The bound of 1 for
                // negatives keeps -123.00 from becoming - 123.00. With neither '.' nor ',' present
                // dotPos is -1 and nothing is grouped.
                for (int k = dotPos; k > (sCurr.startsWith("-") ? 1 : 0); k--) {
                    if (((dotPos - k) % 3) == 0 && (k != dotPos)) {
                        sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
                    }
                }

                // Appends a trailing zero when only one digit follows the separator, keeping two
                // decimals.
                if (sCurr.indexOf(dotShape) != -1) {
                    if (sCurr.substring(sCurr.indexOf(dotShape), sCurr.length()).length() < 3) {
                        sCurr = sCurr + "0";
                    }
                }
                return sCurr;
            } else if (object instanceof Float) {
                // Same grouping as the Long branch; rounding in getNumberAsCurrencyValue works on
                // the float's printed digits, so 2.345f becomes 2.35.
                String sCurr = getNumberAsCurrencyValue(object);
                String dotShape = ".";
                int dotPos = sCurr.indexOf(dotShape);
                if (dotPos < 0) {
                    dotShape = ",";
                    dotPos = sCurr.indexOf(dotShape);
                }
                for (int k = dotPos; k > (sCurr.startsWith("-") ? 1 : 0); k--) {
                    if (((dotPos - k) % 3) == 0 && (k != dotPos)) {
                        sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
                    }
                }

                if (sCurr.indexOf(dotShape) != -1) {
                    if (sCurr.substring(sCurr.indexOf(dotShape), sCurr.length()).length() < 3) {
                        sCurr = sCurr + "0";
                    }
                }
                return sCurr;
            } else if (object instanceof Double) {
                // Same formatting for Double values, rounded from their printed digits.
                String sCurr = getNumberAsCurrencyValue(object);
                String dotShape = ".";
                int dotPos = sCurr.indexOf(dotShape);
                if (dotPos < 0) {
                    dotShape = ",";
                    dotPos = sCurr.indexOf(dotShape);
                }
                for (int k = dotPos; k > (sCurr.startsWith("-") ? 1 : 0); k--) {
                    if (((dotPos - k) % 3) == 0 && (k != dotPos)) {
                        sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
                    }
                }

                if (sCurr.indexOf(dotShape) != -1) {
                    if (sCurr.substring(sCurr.indexOf(dotShape), sCurr.length()).length() < 3) {
                        sCurr = sCurr + "0";
                    }
                }
                return sCurr;
            } else {
                // Any other type is cast to String; blank text gives 0 rather than emptyValue.
                String sTmp = (String) object;
                String sCurr = "0";

                if (!StringUtils.isBlank(sTmp)) {
                    sTmp = sTmp.replaceAll(" ", "");
                    sTmp = sTmp.replaceAll(",", ".");
                    // Spaces and a decimal comma are normalised, then the amount is rounded to
                    // whole cents: 1 234,567 becomes 1234.567, then 123457 cents, then 1234.57. A
                    // NumberFormatException from parseDouble is not caught.
                    double dCurr = Double.parseDouble(sTmp);
                    long lCurr = Math.round(dCurr * 100);
                    dCurr = (double) lCurr / 100;
                    // Formats with '.' as separator and no grouping, so the loop below sees a
                    // plain number and turns 1234.57 into 1 234.57.
                    DecimalFormat df = new DecimalFormat("0.00");

                    DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(oMessage.getBundle().getLocale());
                    decimalFormatSymbols.setDecimalSeparator('.');
                    df.setDecimalFormatSymbols(decimalFormatSymbols);
                    sCurr = df.format(dCurr);
                    String dotShape = ".";
                    int dotPos = sCurr.indexOf(dotShape);
                    if (dotPos < 0) {
                        dotShape = ",";
                        dotPos = sCurr.indexOf(dotShape);
                    }
                    for (int k = dotPos; k > (sCurr.startsWith("-") ? 1 : 0); k--) {
                        if (((dotPos - k) % 3) == 0 && (k != dotPos)) {
                            sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
                        }
                    }
                    if (sCurr.indexOf(dotShape) != -1) {
                        if (sCurr.substring(sCurr.indexOf(dotShape), sCurr.length()).length() < 3) {
                            sCurr = sCurr + "0";
                        }
                    }
                }
                return sCurr;
            }
        }

        // Reached only for a marker that none of the branches above recognise.
        return emptyValue;
    }

    /**
     * Goes through the value's String form, so a Float or Double is rounded half up from the
     * digits it prints: 0.1 gives 0.10 and 2.345 gives 2.35. With scale 2 the plain string keeps
     * two fraction digits.
     */
    private String getNumberAsCurrencyValue(Object object) {
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(object));
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.toString();
    }

    /**
     * Returns everything after the first '^', or an empty string when there is none; for a^b^c the
     * marker is b^c, which no branch in parseMarkerValue matches.
     */
    private String getValueMarker(String value)
            throws NullPointerException, IndexOutOfBoundsException {

        if (value.contains(MARKER_SEPARATOR)) {
            return value.substring(value.indexOf(MARKER_SEPARATOR) + 1);
        }

        return "";
    }

    /**
     * Resolves a reference to its raw value. Only text with exactly one '.' is looked up: the part
     * before the dot names the map in dataSourcesMap, and the part after it, up to '^', names the
     * entry. Other text is a literal: ending in ^LABEL, the text before the first '^' is returned
     * (Total^LABEL gives Total); otherwise the whole text is returned and formatted as-is. A label
     * containing exactly one dot is therefore looked up as a reference.
     */
    private Object getValueObject(Map<String, Map<String, Object>> dataSourcesMap, String value)
            throws PatternSyntaxException, ClassCastException, NullPointerException {

        String[] sIds = value.split("\\.");
        if ((sIds.length != 2) && (value.endsWith(MARKER_SEPARATOR.concat(MARKER_LABEL)))) {
            // Przypadek etykiety niestandardowej
            return value.substring(0, value.indexOf(MARKER_SEPARATOR));
        } else if (sIds.length != 2) {
            return value;
        }

        String sSourceId = sIds[0];
        String[] sValue = sIds[1].split("\\" + MARKER_SEPARATOR);
        String sValueId = sValue[0];
        // An unknown source id makes the first get return null and throws a NullPointerException;
        // an unknown entry id returns null, which parseMarkerValue turns into emptyValue.
        return dataSourcesMap.get(sSourceId).get(sValueId);
    }

    /**
     * Produces the caption for a reference: literals are handled exactly as in getValueObject, and
     * a source.id reference is captioned by its display name when the names map has the id, else
     * by the id itself.
     */
    private String getValueDescription(Map<String, Map<String, Object>> dataSourcesMap, String value)
            throws PatternSyntaxException, ClassCastException, NullPointerException {

        String[] sIds = value.split("\\.");
        if ((sIds.length != 2) && (value.endsWith(MARKER_SEPARATOR.concat(MARKER_LABEL)))) {
            // Przypadek etykiety niestandardowej
            return value.substring(0, value.indexOf(MARKER_SEPARATOR));
        } else if (sIds.length != 2) {
            return value;
        }

        String[] sValue = sIds[1].split("\\" + MARKER_SEPARATOR);
        String sValueId = sValue[0];
        // The names map is optional; both containsKey checks keep a missing map or id from
        // reaching the lookup.
        if ((dataSourcesMap.containsKey(DATA_SOURCE_KEY_PROCESS_VARIABLE_NAMES_MAP))
                && (dataSourcesMap.get(DATA_SOURCE_KEY_PROCESS_VARIABLE_NAMES_MAP).containsKey(sValueId))) {
            return (String) dataSourcesMap.get(DATA_SOURCE_KEY_PROCESS_VARIABLE_NAMES_MAP).get(sValueId);
        }
        return sValueId;
    }

    private String convertValue(Map<String, Map<String, Object>> dataSourcesMap, String value)
            throws Exception {

        // Marker and value come from the same text; resolution runs before formatting, so lookup
        // exceptions surface here.
        String marker = getValueMarker(value);
        Object object = getValueObject(dataSourcesMap, value);
        return parseMarkerValue(marker, object);
    }

    /**
     * Expands one reference into a column of formatted cells. A String value is split on ';',
     * dropping trailing empty pieces, so a;b; gives two cells; an Object[] or List gives one cell
     * per item. Each cell uses the same marker. Any other value, including null for a missing
     * entry or a single number, is logged and yields null.
     */
    private String[] convertTableValue(Map<String, Map<String, Object>> dataSourcesMap, String value)
            throws Exception {

        String marker = getValueMarker(value);
        Object object = getValueObject(dataSourcesMap, value);
        if (object instanceof String) {
            String[] sValuesTMP = ((String) object).split(";");
            String[] returnValue = new String[sValuesTMP.length];

            for (int i = 0; i < sValuesTMP.length; i++) {
                returnValue[i] = parseMarkerValue(marker, sValuesTMP[i]);
            }
            return returnValue;
        } else if (object instanceof Object[]) {
            Object[] oValuesTMP = (Object[]) object;
            String[] returnValue = new String[oValuesTMP.length];

            for (int i = 0; i < oValuesTMP.length; i++) {
                returnValue[i] = parseMarkerValue(marker, oValuesTMP[i]);
            }
            return returnValue;
        } else if (object instanceof List<?>) {
            List<?> listTMP = (List<?>) object;
            String[] returnValue = new String[listTMP.size()];

            for (int i = 0; i < listTMP.size(); i++) {
                returnValue[i] = parseMarkerValue(marker, listTMP.get(i));
            }
            return returnValue;
        } else {
            log.warn("UWAGA! Nie udalo się przetworzyc danych dla parametru: " + value);
        }
        return null;
    }

    /**
     * Walks the sections in schema order and appends elements to one list, so the report keeps
     * that order; title text from every title section accumulates into one string. Exceptions from
     * lookups and number parsing are not caught and abort the whole parse.
     */
    public ReportParsedData parsePdfSchema(Map<String, Map<String, Object>> dataSourcesMap, String sPdfSchema) throws Exception {
        List<ReportElement> alReportElements = new ArrayList<>();
        String sDocumentTitle = "";

        // remove line breaks inside schema
        sPdfSchema = sPdfSchema.replaceAll("\n", "");

        // Only line feeds were removed, so a carriage return or space before a tag makes the
        // startsWith checks below fail and the section is handled as free layout.
        String[] sections =
                sPdfSchema.split(DOCUMENT_SECTIONS_SEPARATOR);

        for (int i = 0; i < sections.length; i++) {
            // Parse sections
            log.debug("Sekcja " + i + ": " + sections[i]);
            // Title content between the tags is split into elements, each part added after a
            // space; the final trim removes the leading one.
            if (sections[i].startsWith(TAG_TITLE_BEGIN) && sections[i].endsWith(TAG_TITLE_END)) {
                // document title
                log.debug("GenerateDynamicPDF: poczatek sekcji z tytulem");

                // Keeps the text up to the first closing tag.
                sections[i] = sections[i].substring(TAG_TITLE_BEGIN.length(), sections[i].indexOf(TAG_TITLE_END));
                String[] titleElements = sections[i].split(TAG_SECTION);

                for (int k = 0; k < titleElements.length; k++) {
                    // A braced element {a;b} adds each reference's formatted value in turn,
                    // without captions.
                    if (titleElements[k].startsWith("{") && titleElements[k].endsWith("}")) {
                        // multiple values in one section
                        titleElements[k] = titleElements[k].substring(1, titleElements[k].length() - 1);
                        String[] title = titleElements[k].split(";");

                        for (int z = 0; z < title.length; z++) {
                            sDocumentTitle = sDocumentTitle.concat(" ").concat(convertValue(dataSourcesMap, title[z]));
                        }
                    } else if (titleElements[k].endsWith(MARKER_LABEL)) {
                        // An element ending in LABEL adds only its value; any other element adds
                        // its caption and then its value.
                        sDocumentTitle = sDocumentTitle.concat(" ").concat(convertValue(dataSourcesMap, titleElements[k]));
                    } else {
                        sDocumentTitle = sDocumentTitle.concat(" ").concat(getValueDescription(dataSourcesMap, titleElements[k]))
                                .concat(" ").concat(convertValue(dataSourcesMap, titleElements[k]));
                    }
                }

                sDocumentTitle = sDocumentTitle.trim();
                log.debug("GenerateDynamicPDF: koniec sekcji tytulu. Tytul: " + sDocumentTitle);

            } else if (sections[i].startsWith(TAG_BARCODE_BEGIN) && sections[i].endsWith(TAG_BARCODE_END)) {
                // barcode section
                log.debug("GenerateDynamicPDF: poczatek sekcji z barcodem");

                // Barcode text is assembled with the same rules as the title, then carried as the
                // header of a ReportElementTable with no columns and subtype barcode.
                String sBarcode = "";

                sections[i] = sections[i].substring(TAG_BARCODE_BEGIN.length(), sections[i].indexOf(TAG_BARCODE_END));
                String[] titleElements = sections[i].split(TAG_SECTION);
                for (int k = 0; k < titleElements.length; k++) {
                    if (titleElements[k].startsWith("{") && titleElements[k].endsWith("}")) {
                        // multiple values in one section
                        titleElements[k] = titleElements[k].substring(1, titleElements[k].length() - 1);
                        String[] title = titleElements[k].split(";");

                        for (int z = 0; z < title.length; z++) {
                            sBarcode = sBarcode.concat(" ").concat(convertValue(dataSourcesMap, title[z]));
                        }
                    } else if (titleElements[k].endsWith(MARKER_LABEL)) {
                        sBarcode = sBarcode.concat(" ").concat(convertValue(dataSourcesMap, titleElements[k]));
                    } else {
                        sBarcode = sBarcode.concat(" ").concat(getValueDescription(dataSourcesMap, titleElements[k]))
                                .concat(" ").concat(convertValue(dataSourcesMap, titleElements[k]));
                    }
                }

                sBarcode = sBarcode.trim();
                log.debug("GenerateDynamicPDF: koniec sekcji barcodu. Barcode: " + sBarcode);

                List<List<String>> kolumny = new ArrayList<>();

                ReportElementTable reportElementTable = new ReportElementTable(kolumny, false);
                reportElementTable.setSubType("barcode");
                reportElementTable.setHeader(sBarcode);
                alReportElements.add(reportElementTable);

            } else if (sections[i].startsWith(TAG_TABLE_BEGIN) && sections[i].endsWith(TAG_TABLE_END)) {
                // table with borders
                log.debug("GenerateDynamicPDF: poczatek tabeli normalnej");

                // Each entry of kolumny is one column: its header cell first, then its value
                // cells.
                List<List<String>> kolumny = new ArrayList<>();

                sections[i] = sections[i].substring(TAG_TABLE_BEGIN.length(), sections[i].indexOf(TAG_TABLE_END));
                float[] fColumnWidthsTab = null;
                // Widths are read only when the section starts with the widths tag; the text after
                // the closing tag becomes the table body. If any width fails to parse as float,
                // the whole array is dropped to null.
                if (sections[i].startsWith(TAG_COLUMN_WIDTHS_BEGIN) && sections[i].contains(TAG_COLUMN_WIDTHS_END)) {
                    // A table with parameter defining single column width
                    String[] sTempTable = sections[i].split(TAG_COLUMN_WIDTHS_END);
                    sections[i] = sTempTable[1];
                    String sColumnWidths = sTempTable[0].substring(TAG_COLUMN_WIDTHS_BEGIN.length());
                    String[] sColumnWidthsTable = sColumnWidths.split(";");
                    fColumnWidthsTab = new float[sColumnWidthsTable.length];
                    for (int j = 0; j < fColumnWidthsTab.length; j++) {
                        if (!CastUtils.isParseableToType(sColumnWidthsTable[j], float.class)) {
                            fColumnWidthsTab = null;
                            break;
                        }
                        fColumnWidthsTab[j] = Float.parseFloat(sColumnWidthsTable[j]);
                    }
                }

                String[] tableElementIds = sections[i].split(TAG_SECTION);
                for (int k = 0; k < tableElementIds.length; k++) {

                    ArrayList<String> kolumna = new ArrayList<>();

                    // A braced element uses its first part as formatted header only when it has
                    // exactly two parts; values come from the second part, or from the only part
                    // of a one-part element. With three or more parts there is no header cell and
                    // only the second part is expanded.
                    if (tableElementIds[k].startsWith("{") && tableElementIds[k].endsWith("}")) {
                        // custom column name & value
                        tableElementIds[k] = tableElementIds[k].substring(1, tableElementIds[k].length() - 1);
                        String[] innerTableElements = tableElementIds[k].split(";");

                        if (innerTableElements.length == 2) {
                            String tmpVal = fillEmptyString(convertValue(dataSourcesMap, innerTableElements[0]));
                            kolumna.add(tmpVal);
                            log.debug("Tabela, nazwa kolumny " + k + ": " + tmpVal);
                        }
                        String[] values = convertTableValue(dataSourcesMap, innerTableElements[innerTableElements.length > 1 ? 1 : 0]);
                        // A null from convertTableValue leaves the column with its header only.
                        if (values != null) {
                            for (String string : values) {
                                String tmpVal = fillEmptyString(string);
                                kolumna.add(tmpVal);
                                log.debug("Tabela, wartosc kolumny " + k + ": " + tmpVal);
                            }
                        }
                    } else {
                        // An unbraced element uses the reference's caption as header and its
                        // expanded values below it.
                        String tmpVal = fillEmptyString(getValueDescription(dataSourcesMap, tableElementIds[k]));
                        kolumna.add(tmpVal);
                        log.debug("Tabela, nazwa kolumny " + k + ": " + tmpVal);

                        String[] values = convertTableValue(dataSourcesMap, tableElementIds[k]);
                        if (values != null) {
                            for (String string : values) {
                                tmpVal = fillEmptyString(string);
                                kolumna.add(tmpVal);
                                log.debug("Tabela, wartosc kolumny " + k + ": " + tmpVal);
                            }
                        }
                    }

                    kolumny.add(kolumna);
                }

                // Passes the parsed widths, or null when absent or invalid, with a white Color.
                ReportElementTable reportElementTable = new ReportElementTable(kolumny, true, new Color(255, 255, 255), fColumnWidthsTab);
                alReportElements.add(reportElementTable);

                log.debug("GenerateDynamicPDF: koniec tabeli normalnej");
            } else {
                // table in PDF, no borders

                log.debug("GenerateDynamicPDF: poczatek tabeli bez ramek itp");
                // Free-layout handling is chosen by element count and whether the first element
                // ends in LABEL. A single element containing LABEL anywhere, or two or more
                // elements whose first does not end in LABEL, matches no branch and adds nothing.
                String[] bodyElements = sections[i].split("<section>");

                if ((bodyElements.length == 1) && !bodyElements[0].contains(MARKER_LABEL)) {
                    // simple field, no custom header and value
                    log.debug("GenerateDynamicPDF: pole nazwa i wartosc zmiennej z zadania");

                    // One list holding the caption, then the formatted value.
                    List<List<String>> kolumny = new ArrayList<>();
                    List<String> kolumna = new ArrayList<>();

                    String tmpVal1 = fillEmptyString(getValueDescription(dataSourcesMap, bodyElements[0]));
                    kolumna.add(tmpVal1);
                    String tmpVal2 = fillEmptyString(convertValue(dataSourcesMap, bodyElements[0]));
                    kolumna.add(tmpVal2);

                    kolumny.add(kolumna);

                    ReportElementTable reportElementTable = new ReportElementTable(kolumny, false);
                    alReportElements.add(reportElementTable);

                } else if (bodyElements.length == 2 && bodyElements[0].endsWith(MARKER_LABEL)) {
                    // custom header and value
                    log.debug("GenerateDynamicPDF: pole tytul wlasny + wartosc zmiennej");

                    List<List<String>> kolumny = new ArrayList<>();
                    List<String> kolumna = new ArrayList<>();

                    // The first element gives the label text and the second the value, both in one
                    // list.
                    String tmpVal1 = fillEmptyString(convertValue(dataSourcesMap, bodyElements[0]));
                    kolumna.add(tmpVal1);

                    String tmpVal2 = fillEmptyString(convertValue(dataSourcesMap, bodyElements[1]));
                    kolumna.add(tmpVal2);

                    kolumny.add(kolumna);

                    ReportElementTable reportElementTable = new ReportElementTable(kolumny, false);
                    alReportElements.add(reportElementTable);
                } else if ((bodyElements.length > 2) && bodyElements[0].endsWith(MARKER_LABEL)) {
                    // field name &value
                    log.debug("GenerateDynamicPDF: pola nazwa/wartosc");

                    // Name/value grid: the first element is the header label, optionally prefixed
                    // with a column count, and every later element is one name/value row.
                    List<List<String>> kolumny = new ArrayList<>();

                    int iColumnAmount;
                    // For example, a first element of <columnAmount>3</columnAmount>Data^LABEL
                    // gives 3 columns and leaves Data^LABEL as the header.
                    if (bodyElements[0].startsWith(TAG_COLUMN_AMOUNT_BEGIN) && bodyElements[0].contains(TAG_COLUMN_AMOUNT_END)) {
                        // parameter defining the number of columns
                        String sColumnAmount = bodyElements[0].substring(TAG_COLUMN_AMOUNT_BEGIN.length(), bodyElements[0].indexOf(TAG_COLUMN_AMOUNT_END));
                        if (CastUtils.isParseableToType(sColumnAmount, int.class)) {
                            iColumnAmount = Integer.parseInt(sColumnAmount);
                        } else {
                            iColumnAmount = 1;
                        }
                        bodyElements[0] = bodyElements[0].substring(bodyElements[0].indexOf(TAG_COLUMN_AMOUNT_END) + TAG_COLUMN_AMOUNT_END.length());
                    } else {
                        iColumnAmount = 1;
                    }

                    // Checked again after the count prefix is cut off; if the header no longer
                    // ends in LABEL nothing is added for this section.
                    if (bodyElements[0].endsWith(MARKER_LABEL)) {
                        log.debug("GenerateDynamicPDF: ilosc kolumn: " + String.valueOf(iColumnAmount));
                        int iLastColumnElementsCount;
                        int iOtherColumnElementsCount;
                        // A count of 1 puts every element in one pair; a count of 0 or less skips
                        // the column loop, so the table is added with no columns.
                        if (iColumnAmount > 1) {
                            // Items after the header are split into columns: every column but the
                            // last gets iOtherColumnElementsCount items, and the last gets all
                            // items left after them. For example, 7 items in 3 columns gives
                            // last = 7 % 3 = 1 and others = (7 - 1) / 2 = 3, so the columns hold
                            // items 1-3, 4-6 and 7. With 6 items and 3 columns the remainder is 0
                            // and each column takes 2.
                            iLastColumnElementsCount = (bodyElements.length - 1) % iColumnAmount;
                            if (iLastColumnElementsCount > 0) {
                                iOtherColumnElementsCount = Math.round((bodyElements.length - 1 - iLastColumnElementsCount) / (iColumnAmount - 1));
                            } else {
                                iOtherColumnElementsCount = Math.round((bodyElements.length - 1 - iLastColumnElementsCount) / iColumnAmount);
                            }
                        } else {
                            iLastColumnElementsCount = 0;
                            iOtherColumnElementsCount = bodyElements.length - 1;
                        }
                        // Each column adds two lists to kolumny, names then values, so 3 columns
                        // give 6 lists; both lists start with the same header text.
                        for (int colNum = 0; colNum < iColumnAmount; colNum++) {

                            List<String> columnName = new ArrayList<>();
                            List<String> columnValue = new ArrayList<>();

                            String tmpVal = fillEmptyString(convertValue(dataSourcesMap, bodyElements[0]));
                            columnName.add(tmpVal);
                            columnValue.add(tmpVal);

                            int iStartValue;
                            int iEndValue;
                            // Ranges are half-open [iStartValue, iEndValue) over bodyElements,
                            // starting at 1 to skip the header; the last column ends at the array
                            // end and takes the remainder.
                            if (colNum == 0) {
                                iStartValue = 1;
                                iEndValue = iStartValue + iOtherColumnElementsCount;
                            } else {
                                iStartValue = 1 + (colNum * iOtherColumnElementsCount);
                                if (colNum == iColumnAmount - 1) {
                                    iEndValue = bodyElements.length;
                                } else {
                                    iEndValue = iStartValue + iOtherColumnElementsCount;
                                }
                            }
                            for (int k = iStartValue; k < iEndValue; k++) {
                                String bodyElementTmp = bodyElements[k];
                                String sDescriptionTmp = "";
                                String sValuesTmp = "";
                                // A braced element {label^LABEL;ref1;ref2} uses the label as name
                                // and joins the values of the remaining parts, each prefixed with
                                // TAG_ELEMENT. Without a leading label, the first reference's
                                // caption is the name and every part, the first included, supplies
                                // a value.
                                if (bodyElementTmp.startsWith("{") && bodyElementTmp.endsWith("}")) {
                                    // custom name for value, multiple values in one section
                                    bodyElementTmp = bodyElementTmp.substring(1, bodyElementTmp.length() - 1);
                                    String[] innerBodyElements = bodyElementTmp.split(";");

                                    if (innerBodyElements[0].endsWith(MARKER_LABEL)) {
                                        sDescriptionTmp = fillEmptyString(convertValue(dataSourcesMap, innerBodyElements[0]));
                                        for (int z = 1; z < innerBodyElements.length; z++) {
                                            sValuesTmp = sValuesTmp.concat(TAG_ELEMENT).concat(fillEmptyString(convertValue(dataSourcesMap, innerBodyElements[z])));
                                        }
                                    } else {
                                        sDescriptionTmp = fillEmptyString(getValueDescription(dataSourcesMap, innerBodyElements[0]));
                                        for (int z = 0; z < innerBodyElements.length; z++) {
                                            sValuesTmp = sValuesTmp.concat(TAG_ELEMENT).concat(fillEmptyString(convertValue(dataSourcesMap, innerBodyElements[z])));
                                        }
                                    }
                                    columnName.add(sDescriptionTmp);
                                    // trim removes surrounding whitespace only; the leading
                                    // TAG_ELEMENT stays in the cell.
                                    columnValue.add(sValuesTmp.trim());
                                } else {
                                    // Plain element: caption as name and formatted value as value,
                                    // at the same row index of both lists.
                                    sDescriptionTmp = fillEmptyString(getValueDescription(dataSourcesMap, bodyElements[k]));
                                    columnName.add(sDescriptionTmp);
                                    sValuesTmp = fillEmptyString(convertValue(dataSourcesMap, bodyElements[k]));
                                    columnValue.add(sValuesTmp);
                                }
                            }
                            kolumny.add(columnName);
                            kolumny.add(columnValue);
                        }

                        ReportElementTable reportElementTable = new ReportElementTable(kolumny, false);
                        alReportElements.add(reportElementTable);
                    }

                    log.debug("GenerateDynamicPDF: koniec tabeli bez ramek itp");
                }
            }
        }

        // The title stays empty when the schema has no title section.
        ReportParsedData reportParsedData = new ReportParsedData();
        reportParsedData.setElementList(alReportElements);
        reportParsedData.setSTitle(sDocumentTitle);
        return reportParsedData;
    }
}
