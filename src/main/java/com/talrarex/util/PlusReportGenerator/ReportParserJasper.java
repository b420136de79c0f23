/*
 * Turns references such as "pcm.amount^CURR" into display strings for Jasper report parameters. A
 * reference names a data source map and a key, joined by '.', with an optional formatting marker
 * after the last '^'. getValueObject resolves the reference against dataSourcesMap, and
 * getValueMarker extracts the marker. parseMarkerValue then formats the value as a date, a
 * percent, a grouped currency amount or a user's real name. convertValue yields one string and
 * convertTableValue yields one string per row, and the configurable emptyValue stands in for null
 * values, unresolved references and unknown markers in both.
 */
package com.talrarex.util.PlusReportGenerator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class ReportParserJasper {
    public static Logger log = Logger.getLogger(ReportParserJasper.class);
    
    /**
     * Expected outer keys of dataSourcesMap; the text before the '.' in a reference is looked up
     * as one of these, e.g. "acm.someVar".
     */
    public static final String DATA_SOURCE_KEY_ACTIVITY_CONTEXT_MAP = "acm";
    public static final String DATA_SOURCE_KEY_PROCESS_CONTEXT_MAP = "pcm";
    
    /**
     * Only the text after the last '^' counts as the marker, while getValueObject keeps only the
     * text before the first one as the value id.
     */
    public static final String MARKER_SEPARATOR = "^";
    public static final String MARKER_CURRENCY = "CURR";
    public static final String MARKER_PERCENT = "PERC";
    public static final String MARKER_DATE = "DATE";
    public static final String MARKER_REAL_USER_NAME = "RUN";
    /*
     * Map of Maps containing:
     *  - key - DATA_SOURCE_KEY_ACTIVITY_CONTEXT_MAP:
     *          contains activity context Map;
     *  - key - DATA_SOURCE_KEY_PROCESS_CONTEXT_MAP:
     *          contains process context Map;
     */
    Map<String, Map<String, ?>> dataSourcesMap;
    
    /**
     * Returned in place of a formatted value when there is nothing to format; it is null until
     * setEmptyValue is called, so callers get null by default.
     */
    private String emptyValue = null;
    
    /**
     * The caller's map is kept by reference, so later changes to it are seen by later conversions.
     */
    public ReportParserJasper(Map<String, Map<String, ?>> dataSourcesMap) {
        this.dataSourcesMap = dataSourcesMap;
    }
    
    public String getEmptyValue()
    {
        return this.emptyValue;
    }

    public void setEmptyValue(String emptyValue)
    {
        this.emptyValue = emptyValue;
    }

    /**
     * Convert value based on value marker.
     * 
     * @param sValueMarker Value marker text.
     * @param object Value.
     * @return return converted value or empty value if object is null
     * @throws NullPointerException
     * @throws IllegalArgumentException
     * @throws BaseException 
     */
    private String parseMarkerValue(String sValueMarker, Object object)
    throws NullPointerException, IllegalArgumentException, BaseException {
        // A null value short-circuits every marker, so a stored null always prints as emptyValue.
        if (object == null) {
           return this.emptyValue;
        }
        // Every date branch outputs this minute-precision pattern, dropping seconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Default
        if (StringUtils.isBlank(sValueMarker)) {
            // Without a marker, the value is printed with String.valueOf.
            return String.valueOf(object);
        }
        // Date
        if (sValueMarker.compareTo(MARKER_DATE) == 0) {
            // A Long is taken as milliseconds since the epoch.
            if (object instanceof Long) {
                Date dateTMP = new Date();
                dateTMP.setTime((Long) object);
                return simpleDateFormat.format(dateTMP);
            }
            else if (object instanceof Date) {
                return simpleDateFormat.format((Date) object);
            }
            else {
                try {
                    // A string is converted to slash-separated form and cut at its first '.',
                    // which drops a fractional-seconds suffix, before it is parsed as yyyy/MM/dd
                    // HH:mm:ss. A string without '.', or one that does not parse, throws inside
                    // the try and is returned unchanged.
                    String sTemp = ((String)object).replaceAll("-", "/");
                    sTemp = sTemp.substring(0, sTemp.indexOf('.'));
                    return simpleDateFormat.format(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(sTemp));
                }
                catch (Exception e) {
                    return (String) object;
                }    
            }
        }
        // Percent
        else if (sValueMarker.compareTo(MARKER_PERCENT) == 0) {
            if (object instanceof Long) {
                Long lProc = (Long) object;
                int iProc = Math.round(lProc * 100);
                float fProc = iProc / 100f;
                String sProc = String.valueOf(fProc);
                // String.valueOf(float) can print a single decimal, e.g. "5.0" or "12.5", so one
                // '0' is appended to give "5.00" or "12.50".
                if (sProc.substring(sProc.indexOf("."),sProc.length()).length() < 3) {
                    sProc = sProc + "0";
                }
                return sProc;
            }
            else if (object instanceof Float) {
                // Scaling by 100, rounding and dividing back keeps two decimals; e.g. 0.125
                // becomes 12.5, rounds half up to 13 and prints as 0.13.
                float fProc = ((Float) object).floatValue();
                int iProc = Math.round(fProc * 100);
                fProc = iProc / 100f;
                String sProc = String.valueOf(fProc);
                if (sProc.substring(sProc.indexOf("."),sProc.length()).length() < 3) {
                    sProc = sProc + "0";
                }
                return sProc;
            }
            else {
                String sTmp = (String) object;
                // Spaces are removed and a decimal comma becomes a point, so "1 234,5" parses as
                // 1234.5; a non-numeric string throws NumberFormatException out of this method.
                sTmp = sTmp.replaceAll(" ", "");
                sTmp = sTmp.replaceAll(",", ".");
                float fProc = Float.parseFloat(sTmp);
                int iProc = Math.round(fProc * 100);
                fProc = iProc / 100f;
                String sProc = String.valueOf(fProc);
                if (sProc.substring(sProc.indexOf("."),sProc.length()).length() < 3) {
                    sProc = sProc + "0";
                }
                return sProc;
            }
        }
        // Real User Name
        else if (sValueMarker.compareTo(MARKER_REAL_USER_NAME) == 0) {
            // A blank user id yields emptyValue without any workflow call; otherwise the real name
            // comes from Shark's user group administration, and a BaseException from that lookup
            // propagates to the caller.
            String sRealUserName = this.emptyValue;
            if (!StringUtils.isBlank((String) object)) {
                sRealUserName = Shark.getInstance().getAdminInterface()
                        .getUserGroupAdministration().getUserRealName((String) object);
            }
            return sRealUserName;
        }
        // Currency
        else if (sValueMarker.compareTo(MARKER_CURRENCY) == 0) {
            if (object instanceof Long) {
                Long lCurr = (Long) object;
                // A whole number gains two zero decimals, so 1500 becomes "1500.00".
                String sCurr = BigDecimal.valueOf(lCurr.longValue()).setScale(2).toPlainString();
                int dotPos = sCurr.indexOf(".");
                if (dotPos < 0) {
                    dotPos = sCurr.indexOf(",");
                }
                // Walks left from the decimal point and inserts a space before every third digit.
                // Each insertion lands left of k, so dotPos and the positions still to be visited
                // stay valid. Example: for "-123456.00", dotPos is 7; k=4 gives "-123 456.00", and
                // at k=1 the preceding '-' blocks a space after the sign.
                for (int k = dotPos; k > -1; k--) {
                    if ((dotPos - k) % 3 == 0 && k != dotPos && k > 0 && sCurr.charAt(k - 1) != '-') {
                        sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
                    }
                }
                if (sCurr.substring(sCurr.indexOf("."),sCurr.length()).length() < 3) {
                    sCurr = sCurr + "0";
                }
                return sCurr;
            }
            else if (object instanceof Float) {
                // A Float is converted through its decimal string, so the digits String.valueOf
                // prints for it, not its binary expansion, are rounded half up to cents.
                String sCurr = new BigDecimal(String.valueOf(object)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                int dotPos = sCurr.indexOf(".");
                if (dotPos < 0) {
                    dotPos = sCurr.indexOf(",");
                }
                for (int k = dotPos; k > -1; k--) {
                    if ((dotPos - k) % 3 == 0 && k != dotPos && k > 0 && sCurr.charAt(k - 1) != '-') {
                        sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
                    }
                }
                if (sCurr.substring(sCurr.indexOf("."),sCurr.length()).length() < 3) {
                    sCurr = sCurr + "0";
                }
                return sCurr;
            }
            else if (object instanceof Double) {
                Double dCurr = ((Double) object);
                // Doubles are rounded to cents in decimal, without narrowing to float.
                String sCurr = BigDecimal.valueOf(dCurr.doubleValue()).setScale(2, RoundingMode.HALF_UP).toPlainString();
                int dotPos = sCurr.indexOf(".");
                if (dotPos < 0) {
                    dotPos = sCurr.indexOf(",");
                }
                for (int k = dotPos; k > -1; k--) {
                    if ((dotPos - k) % 3 == 0 && k != dotPos && k > 0 && sCurr.charAt(k - 1) != '-') {
                        sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
                    }
                }
                if (sCurr.substring(sCurr.indexOf("."),sCurr.length()).length() < 3) {
                    sCurr = sCurr + "0";
                }
                return sCurr;
            }
            else {
                // String amounts are cleaned as for percents, parsed as a double and rounded half
                // up to cents; e.g. "1 234,567" becomes 1234.567, then "1234.57", then "1 234.57"
                // after grouping.
                String sTmp = (String) object;
                sTmp = sTmp.replaceAll(" ", "");
                sTmp = sTmp.replaceAll(",", ".");
                String sCurr = BigDecimal.valueOf(Double.parseDouble(sTmp)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                int dotPos = sCurr.indexOf(".");
                if (dotPos < 0) {
                    dotPos = sCurr.indexOf(",");
                }
                for (int k = dotPos; k > -1; k--) {
                    if ((dotPos - k) % 3 == 0 && k != dotPos && k > 0 && sCurr.charAt(k - 1) != '-') {
                        sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
                    }
                }
                if (sCurr.substring(sCurr.indexOf("."),sCurr.length()).length() < 3) {
                    sCurr = sCurr + "0";
                }
                return sCurr;
            }
        }
        // Any marker other than the four known ones yields emptyValue, even for a non-null value.
        return this.emptyValue;
    }
    
    /**
     * Return value marker text from complete value.
     * 
     * @param value Complete value.
     * @return If value string contains value marker, return value marker string,
     *      otherwise return empty string.
     * @throws NullPointerException
     * @throws IndexOutOfBoundsException 
     */
    private String getValueMarker(String value)
    throws NullPointerException, IndexOutOfBoundsException {
        if (value.contains(MARKER_SEPARATOR)) {
            // Example: "pcm.amount^CURR" yields "CURR"; without '^' the marker is empty and the
            // value is printed with String.valueOf.
            return value.substring(value.lastIndexOf(MARKER_SEPARATOR)+1);
        }
        return "";
    }

    /**
     * Return object value from complete value.
     * 
     * @param value Complete value.
     * @return Object.
     * @throws PatternSyntaxException
     * @throws ClassCastException
     * @throws NullPointerException 
     */
    private Object getValueObject(String value)
    throws PatternSyntaxException, ClassCastException, NullPointerException {
        // The reference must contain exactly one '.', so "pcm.amount^CURR" gives source "pcm" and
        // value id "amount". More or fewer dots, an unknown source or an absent key all yield
        // emptyValue.
        String[] sIds = value.split("\\.");
        if (sIds.length == 2) {
            String sSourceId = sIds[0];
            String sValueId[] = sIds[1].split("\\"+MARKER_SEPARATOR);
            if (this.dataSourcesMap.containsKey(sSourceId)
            && this.dataSourcesMap.get(sSourceId).containsKey(sValueId[0])) {
                // A key mapped to null returns null, which the callers then handle like an
                // unresolved reference.
                return this.dataSourcesMap.get(sSourceId).get(sValueId[0]);
            }
        }
        return this.emptyValue;
    }

    /**
     * Convert value.
     * 
     * @param value
     * @return Converted value in String format or null if conversion is not possible.
     * @throws BaseException 
     */
    public String convertValue(String value) throws BaseException {
        String marker = getValueMarker(value);
        Object object = getValueObject(value);
        // An unresolved reference yields emptyValue itself, which is returned as is.
        if (object == this.emptyValue) {
            return this.emptyValue;
        }
        // A present key holding null still reaches parseMarkerValue, which also answers with
        // emptyValue.
        return parseMarkerValue(marker, object);
    }
    
    /**
     * Convert table value.
     * 
     * @param value
     * @return Converted value in String[] format or null if conversion is not possible.
     * @throws BaseException 
     */
    public String[] convertTableValue(String value) throws BaseException {
        String marker = getValueMarker(value);
        Object object = getValueObject(value);
        // From String
        if (object instanceof String)
        {
            // A string holds the rows separated by ';', and each row is formatted with the same
            // marker. split drops trailing empty rows, so "a;b;" gives two rows. A non-null
            // emptyValue returned for an unresolved reference is split here in the same way, and its
            // rows are returned as is.
            String[] sValuesTMP = ((String) object).split(";");
            String[] returnValue = new String[sValuesTMP.length];
            for (int i=0; i<sValuesTMP.length; i++) {
                returnValue[i] = object == this.emptyValue ? sValuesTMP[i] : parseMarkerValue(marker, sValuesTMP[i]);
            }
            return returnValue;
        }
        // From Object[]
        else if (object instanceof Object[]) {
            // Arrays and lists are formatted element by element with the shared marker, and null
            // elements become emptyValue.
            Object[] oValuesTMP = (Object[]) object;
            String[] returnValue = new String[oValuesTMP.length];
            for (int i=0; i<oValuesTMP.length; i++) {
                returnValue[i] = parseMarkerValue(marker, oValuesTMP[i]);
            }
            return returnValue;
        }
        else if (object instanceof List) {
            List<?> listTMP = (List) object;
            String[] returnValue = new String[listTMP.size()];
            for (int i=0; i<listTMP.size(); i++) {
                returnValue[i] = parseMarkerValue(marker, listTMP.get(i));
            }
            return returnValue;
        }
        else {
            // Any other type reaches this branch, including the null returned for an unresolved
            // reference while emptyValue is null; it is logged and answered with null.
            log.warn("UWAGA! Nie udalo się przetworzyc danych dla parametru: "+value);
        }
        return null;
    }

}
