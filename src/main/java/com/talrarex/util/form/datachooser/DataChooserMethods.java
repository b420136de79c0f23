/*
 * Turns chooser settings into a DataChooserDefinition, then renders that definition as an inline
 * JavaScript configuration block for a form control. There are two ways to get a definition. One
 * parses extended-attribute text, which XpdlTools turns into a key/value map, and merges optional
 * activity attributes into the custom keys. The other builds a fixed combobox definition for form
 * values from the caller's parameters and subtype flags. The renderer then writes one config
 * object per variable id and fetches the user's page size from the settings service on every call.
 * The class holds no state except the logger, and a definition must have a non-null type before it
 * is rendered.
 */
package com.talrarex.util.form.datachooser;

import com.talrarex.i18n.I18N;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Zbiór standardowych metod statycznych do obsługi procesu integracji formularzy wzpd2 z DataChooser.
 *
 */
public class DataChooserMethods {
    
    /**
     * Attribute key names that the parser matches case-insensitively by full equality, except the
     * mapping key, which is matched as a case-sensitive prefix.
     */
    public static final String S_CLASS_KEY = "class";
    public static final String S_FORM_CRITERIA_KEY = "formCriteria";
    /**
     * Any key beginning with this text, such as "mapping1" or "mapping2", adds one mapping entry,
     * so several mappings can coexist in one attribute.
     */
    public static final String S_MAPPING_KEY = "mapping";
    public static final String S_COMBOBOX_FORCE_SELECTION_KEY = "comboForceSelection";
    public static final String S_COMBOBOX_FILTERING_DISABLED_KEY = "comboFilteringDisabled";
    public static final String S_COMBOBOX_LAZY_INIT_KEY = "comboLazyInit";
    public static final String S_TYPE_KEY = "type";
    /**
     * The value holds semicolon-separated column;alignment pairs.
     */
    public static final String S_COLUMN_ALIGN_KEY = "columnAlign";
    
    /**
     * Field names placed in the first part of each mapping entry that
     * generateDataChooserForFormValues builds for user-list choosers.
     */
    private static final String S_SORT_FIELD_FIRST_NAME = "FIELD_DATA_FIRST_NAME";
    private static final String S_SORT_FIELD_LAST_NAME = "FIELD_DATA_LAST_NAME";
    private static final String S_SORT_FIELD_USER_ID = "FIELD_DATA_USER_ID";
    
    
    /**
     * Shared logger; parse and page-size failures are logged here instead of being thrown to the
     * caller.
     */
    public static Logger log = Logger.getLogger(DataChooserMethods.class);

    public DataChooserMethods() { 
    }
    
    /**
     * Builds a definition from the variable attribute and adds the activity attribute's entries as
     * custom keys. It returns null when the variable attribute is blank or when any exception
     * occurs while parsing, so callers must handle null on both paths.
     */
    public static DataChooserDefinition parseExtendedAttributeToDataChooser(String sVariableExtendedAttributeValue, String sActivityExtendedAttributeValue) {
        
        try {
            
            // A blank variable attribute means no chooser at all, even when an activity attribute
            // is supplied.
            if (!StringUtils.isNotBlank(sVariableExtendedAttributeValue)) {
                return null;
            }

            DataChooserDefinition dataChooserDefinition = new DataChooserDefinition();
            // Each key of this map is dispatched below, and mapping entries are collected in
            // whatever order this map's key set yields.
            Map<String, String> mVariableExtendedAttributeValue = XpdlTools.parseExtendedAttributeValueToMap(sVariableExtendedAttributeValue);
            
            List<String> mappingList = new ArrayList<String>();
            // Keys that match none of the recognised names are kept here and passed through to the
            // client as custom keys.
            Map<String, String> mCustomKeys = new HashMap<String, String>();
            Map<String, String> mColumnTextAlign = new HashMap<String, String>();
            
            
            for (String sVariableEALine_KEY : mVariableExtendedAttributeValue.keySet()) {
                String sVariableEALine_VALUE = mVariableExtendedAttributeValue.get(sVariableEALine_KEY);
                
                // compareToIgnoreCase returning 0 means equality ignoring case, so "Class" and
                // "CLASS" both match.
                if (sVariableEALine_KEY.compareToIgnoreCase(S_CLASS_KEY) == 0) {
                    dataChooserDefinition.setSClassNameWithPackage(sVariableEALine_VALUE);
                } else if (sVariableEALine_KEY.compareToIgnoreCase(S_FORM_CRITERIA_KEY) == 0) {
                    // split drops trailing empty strings, so "a;b;" yields two criteria ids, not
                    // three.
                    String[] sCriteriaIds = sVariableEALine_VALUE.split(";");
                    dataChooserDefinition.setSCriteriaIds(sCriteriaIds);
                } else if (sVariableEALine_KEY.compareToIgnoreCase(S_TYPE_KEY) == 0) {
                    dataChooserDefinition.setSType(sVariableEALine_VALUE);
                } else if (sVariableEALine_KEY.startsWith(S_MAPPING_KEY)) {
                    mappingList.add(sVariableEALine_VALUE);
                } else if (sVariableEALine_KEY.compareToIgnoreCase(S_COMBOBOX_FORCE_SELECTION_KEY) == 0) {
                    // Boolean.parseBoolean is true only for "true" in any case; every other value,
                    // including "1" or "yes", gives false.
                    dataChooserDefinition.setBForceSelection(Boolean.parseBoolean(sVariableEALine_VALUE));
                } else if (sVariableEALine_KEY.compareToIgnoreCase(S_COMBOBOX_FILTERING_DISABLED_KEY) == 0) {
                    dataChooserDefinition.setBDisableKeyFilter(Boolean.parseBoolean(sVariableEALine_VALUE));
                } else if (sVariableEALine_KEY.compareToIgnoreCase(S_COMBOBOX_LAZY_INIT_KEY) == 0) {
                    dataChooserDefinition.setLazyInit(Boolean.parseBoolean(sVariableEALine_VALUE));
                } else if (sVariableEALine_KEY.compareToIgnoreCase(S_COLUMN_ALIGN_KEY) == 0) {
                    // Example: "col1;left;col2;right" maps col1 to left and col2 to right. An odd
                    // trailing item such as "col3" is ignored because the loop needs i + 1 within
                    // bounds, and a repeated column keeps its last alignment.
                    String[] sDcAligns = sVariableEALine_VALUE.split(";");
                    
                    if (sDcAligns != null && sDcAligns.length > 0) {
                        // pary: kolumna;wyrównanie
                        for (int i = 0; i + 1 < sDcAligns.length; i += 2) {
                            if (sDcAligns[i] != null && sDcAligns[i+1] != null) {
                                mColumnTextAlign.put(sDcAligns[i], sDcAligns[i+1]);
                            }
                        }
                    }
                } else {
                    // Unrecognised keys keep their original spelling and value.
                    mCustomKeys.put(sVariableEALine_KEY, sVariableEALine_VALUE);
                }
                
            }

            String[] sMappings = new String[mappingList.size()];
            sMappings = mappingList.toArray(sMappings);
            // The mappings array is always set, possibly empty, unlike the custom-key and
            // alignment arrays below.
            dataChooserDefinition.setSMappings(sMappings);
            
            // Activity entries are written after the variable's custom keys, so on a duplicate key
            // the activity value wins. They are never read as class, type or mapping settings.
            if (StringUtils.isNotBlank(sActivityExtendedAttributeValue)) {
                Map<String, String> mActivityExtendedAttributeValue = XpdlTools.parseExtendedAttributeValueToMap(sActivityExtendedAttributeValue);
                
                for (String sActivityEALine_KEY : mActivityExtendedAttributeValue.keySet()) {
                    mCustomKeys.put(sActivityEALine_KEY, mActivityExtendedAttributeValue.get(sActivityEALine_KEY));
                }
                
            }
            
            // Both arrays come from the same unmodified HashMap, whose keySet and values iterate
            // in matching order, so index i in each belongs to the same entry. When the map is
            // empty the setters are skipped and the definition keeps its defaults.
            if (mCustomKeys.size() > 0) {
                String[] sCustomKeys_Keys = new String[mCustomKeys.keySet().size()];
                sCustomKeys_Keys = mCustomKeys.keySet().toArray(sCustomKeys_Keys);
               
                String[] sCustomKeys_Values = new String[mCustomKeys.values().size()];
                sCustomKeys_Values = mCustomKeys.values().toArray(sCustomKeys_Values);
                
                dataChooserDefinition.setSCustomKeys_Keys(sCustomKeys_Keys);
                dataChooserDefinition.setSCustomKeys_Values(sCustomKeys_Values);
            }
            
            // The alignment arrays pair by index in the same way as the custom keys.
            if (mColumnTextAlign.size() > 0) {
                
                String[] sColumnTextAlign_Keys = new String[mColumnTextAlign.size()];
                sColumnTextAlign_Keys = mColumnTextAlign.keySet().toArray(sColumnTextAlign_Keys);
               
                String[] sColumnTextAlign_Values = new String[mColumnTextAlign.size()];
                sColumnTextAlign_Values = mColumnTextAlign.values().toArray(sColumnTextAlign_Values);
                
                dataChooserDefinition.setSColumnTextAlign_Keys(sColumnTextAlign_Keys);
                dataChooserDefinition.setSColumnTextAlign_Values(sColumnTextAlign_Values);
            }
            
            return dataChooserDefinition;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Przekształca definicję standardowego DataChooser'a ze zmiennej na obiekt biznesowy DataChooserDefinition.
     * @param sVariableExtendedAttributeValue
     * @return 
     */
    public static DataChooserDefinition parseExtendedAttributeToDataChooser(String sVariableExtendedAttributeValue) {
        // Variable-only form; passing null as the activity attribute skips the merge of activity
        // custom keys.
        return parseExtendedAttributeToDataChooser(sVariableExtendedAttributeValue, null);
    }
    
    /**
     * Generuje definicję DataChooser'a (combobox) dla wartości kontrolki formularza.
     * Dla ROLEUSERS i USERLIST mapowane są dane użytkowników.
     * 
     * @param sVariableExtendedAttributeValue
     * @param sActivityExtendedAttributeValue
     * @param sUserName
     * @param sWorkflowVariableId
     * @param sWorkflowVariableValue
     * @param sWorkflowVariableSubType
     * @param sWorkflowVariableViewName
     * @param sProcessId
     * @param sActivityId
     * 
     * @return
     */
    public static DataChooserDefinition generateDataChooserForFormValues(String sVariableExtendedAttributeValue, String sActivityExtendedAttributeValue, String sUserName, 
                        String sWorkflowVariableId, String sWorkflowVariableValue, String sWorkflowVariableSubType,
                        String sWorkflowVariableViewName, String sProcessId, String sActivityId) {
        
        // Uses the locale bound to the current thread through Spring's LocaleContextHolder, so the
        // column labels follow the request's language.
        I18N oMessage = new I18N(LocaleContextHolder.getLocale());
        
        DataChooserDefinition dataChooserDefinition = new DataChooserDefinition();
        dataChooserDefinition.setSClassNameWithPackage("com.talrarex.util.workflowData.GetFormValues");
        // Always a combobox, so rendering takes the combobox branch.
        dataChooserDefinition.setSType("combobox");

        // The flags are case-sensitive substring tests on the subtype. Example: "EDIT_NO_FILTER"
        // gives forceSelection false, disableKeyFilter true and lazyInit true. A null subtype
        // throws here, and this method does not catch it.
        dataChooserDefinition.setBForceSelection(!sWorkflowVariableSubType.contains("EDIT"));
        dataChooserDefinition.setBDisableKeyFilter( sWorkflowVariableSubType.contains("NO_FILTER"));
        dataChooserDefinition.setLazyInit(!sWorkflowVariableSubType.contains("NO_LAZY"));
        
        String[] sMappings;
        
        // Case-insensitive match on the whole attribute value. A null value throws a
        // NullPointerException.
        if (sVariableExtendedAttributeValue.compareToIgnoreCase("ROLEUSERS") == 0 ||
            sVariableExtendedAttributeValue.compareToIgnoreCase("USERLIST") == 0) {
            
            // Each entry has three semicolon-separated parts. The two name entries leave the
            // middle part empty and put a localized label last; the user-id entry puts the
            // variable id in the middle and leaves the label empty.
            sMappings = new String[3];
            sMappings[0] = S_SORT_FIELD_LAST_NAME + ";;"+oMessage.getString("Nazwisko")+"";
            sMappings[1] = S_SORT_FIELD_FIRST_NAME + ";;"+oMessage.getString("Imie")+"";
            sMappings[2] = S_SORT_FIELD_USER_ID + ";" + sWorkflowVariableId + ";";
        } else {
            sMappings = new String[1];
            // Example: id "city" with view name "City name" gives "city;city;City name".
            sMappings[0] = sWorkflowVariableId + ";" + sWorkflowVariableId + ";" + sWorkflowVariableViewName;
        }
        
        
        dataChooserDefinition.setSMappings(sMappings);
        
        // Seven call parameters are passed to the client as index-paired custom keys. Any of them
        // may be null, and the subtype and view name are not among them.
        String[] sCustomKeys_Keys = new String[7];
        String[] sCustomKeys_Values = new String[7];
        
        sCustomKeys_Keys[0] = "sVariableExtendedAttributeValue";
        sCustomKeys_Values[0] = sVariableExtendedAttributeValue;

        sCustomKeys_Keys[1] = "sActivityExtendedAttributeValue";
        sCustomKeys_Values[1] = sActivityExtendedAttributeValue;

        sCustomKeys_Keys[2] = "sUserName";
        sCustomKeys_Values[2] = sUserName;
        
        sCustomKeys_Keys[3] = "sWorkflowVariableId";
        sCustomKeys_Values[3] = sWorkflowVariableId;
        
        sCustomKeys_Keys[4] = "sWorkflowVariableValue";
        sCustomKeys_Values[4] = sWorkflowVariableValue;
        
        sCustomKeys_Keys[5] = "sProcessId";
        sCustomKeys_Values[5] = sProcessId;

        sCustomKeys_Keys[6] = "sActivityId";
        sCustomKeys_Values[6] = sActivityId;
        
        dataChooserDefinition.setSCustomKeys_Keys(sCustomKeys_Keys);
        dataChooserDefinition.setSCustomKeys_Values(sCustomKeys_Values);
        
        return dataChooserDefinition;
        
    }
    
    /**
     * Parsuje obiekt DataChooserDefinition, generując treść skryptu typu JavaScript.
     * @param dataChooserDefinition
     * @param sWorkflowVariableId
     * @param sUserId
     * @return
     */
    public static String parseDataChooserDefinitionToJavaScriptObjects(DataChooserDefinition dataChooserDefinition,
                                                                        String sWorkflowVariableId, String sUserId) {
        return parseDataChooserDefinitionToJavaScriptObjects(dataChooserDefinition, sWorkflowVariableId, sUserId, null);
                                                                        }
                                                                        
    /**
                                                                         * Parsuje obiekt DataChooserDefinition, generując treść skryptu typu JavaScript.
                                                                         * @param dataChooserDefinition
                                                                         * @param sWorkflowVariableId
                                                                         * @param sUserId
                                                                         * @param sVariableSetTitle - tytuł zestawu zmiennych.
                                                                         * @return
                                                                         */
    public static String parseDataChooserDefinitionToJavaScriptObjects(DataChooserDefinition dataChooserDefinition,
                                                                       String sWorkflowVariableId, String sUserId, String sVariableSetTitle) {
        
        // The localized text is used only for the window title in the window branch.
        I18N oMessage = new I18N(LocaleContextHolder.getLocale());
        
        StringBuilder sbResult = new StringBuilder();
        
        // The script body sits between HTML comment markers inside the script element.
        sbResult.append("\n<script type=\"text/javascript\">\n");
        sbResult.append("<!--\n");
        // The variable id is pasted into JavaScript identifiers, so it must contain only
        // characters legal in an identifier. For example, id "amount" produces
        // oChooserConfig_chooser_amount.
        sbResult.append("var oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        sbResult.append(" = new Object();\n");
        sbResult.append("oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        // All six arrays are declared even when the definition has no values for them, so client
        // code can index them without existence checks.
        sbResult.append(".sCriteriaIds = new Array();\n");
        sbResult.append("oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        sbResult.append(".sMappings = new Array();\n");
        sbResult.append("oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        sbResult.append(".sCustomKeys_Keys = new Array();\n");
        sbResult.append("oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        sbResult.append(".sCustomKeys_Values = new Array();\n");
        sbResult.append("oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        sbResult.append(".sColumnTextAlign_Keys = new Array();\n");
        sbResult.append("oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        sbResult.append(".sColumnTextAlign_Values = new Array();\n");
        sbResult.append("oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        sbResult.append(".sDefaultColumnTextAlign = \"");
        // Goes into a double-quoted literal; escapeEcmaScript escapes both quote kinds, so the
        // value cannot end the string early.
        sbResult.append(StringEscapeUtils.escapeEcmaScript(dataChooserDefinition.getSDefaultColumnTextAlign()));
        sbResult.append("\";\n");
        
        // The title property is written only when the title is non-blank, so its absence on the
        // client means no title.
        if (StringUtils.isNotBlank(sVariableSetTitle)) {
            sbResult.append("oChooserConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".sVariableSetTitle = \"");
            sbResult.append(StringEscapeUtils.escapeEcmaScript(sVariableSetTitle));
            sbResult.append("\";\n");
        }
        
        // This engine property is written verbatim after lowercasing, as a JavaScript expression
        // and not a string. For example, "TRUE" becomes ".check = true". When the property is
        // absent, no check property is written.
        String checkComboBoxes = Shark.getInstance().getProperties().getProperty("checkComboBoxes");
        if (checkComboBoxes!=null) {
            sbResult.append("oChooserConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".check = "+checkComboBoxes.toLowerCase());
            sbResult.append(";\n");
        }
        
        
        // Each element becomes an indexed assignment in array order; null or empty arrays leave
        // the pre-declared JavaScript array empty.
        if (dataChooserDefinition.getSCriteriaIds()!=null && dataChooserDefinition.getSCriteriaIds().length>0) {
            
            for (int i=0; i<dataChooserDefinition.getSCriteriaIds().length; i++) {
                String sCriteriaId = dataChooserDefinition.getSCriteriaIds()[i];
                
                sbResult.append("oChooserConfig_chooser_");
                sbResult.append(sWorkflowVariableId);
                sbResult.append(".sCriteriaIds[");
                sbResult.append(String.valueOf(i));
                sbResult.append("] = '");
                sbResult.append(StringEscapeUtils.escapeEcmaScript(sCriteriaId));
                sbResult.append("';\n");
                
            }
        }
        
        if (dataChooserDefinition.getSMappings()!=null && dataChooserDefinition.getSMappings().length>0) {
            
            for (int i=0; i<dataChooserDefinition.getSMappings().length; i++) {
                String sMapping = dataChooserDefinition.getSMappings()[i];
                
                sbResult.append("oChooserConfig_chooser_");
                sbResult.append(sWorkflowVariableId);
                sbResult.append(".sMappings[");
                sbResult.append(String.valueOf(i));
                sbResult.append("] = '");
                sbResult.append(StringEscapeUtils.escapeEcmaScript(sMapping));
                sbResult.append("';\n");
                
            }
        }
        
        // Keys and values are written as two separate arrays, so the client pairs them by
        // position, relying on the index pairing set up when the definition was built.
        if (dataChooserDefinition.getSCustomKeys_Keys()!=null && dataChooserDefinition.getSCustomKeys_Keys().length>0) {
            
            for (int i=0; i<dataChooserDefinition.getSCustomKeys_Keys().length; i++) {
                String sCustomKeys_Key = dataChooserDefinition.getSCustomKeys_Keys()[i];
                
                sbResult.append("oChooserConfig_chooser_");
                sbResult.append(sWorkflowVariableId);
                sbResult.append(".sCustomKeys_Keys[");
                sbResult.append(String.valueOf(i));
                sbResult.append("] = '");
                sbResult.append(StringEscapeUtils.escapeEcmaScript(sCustomKeys_Key));
                sbResult.append("';\n");
                
            }
        }
        
        if (dataChooserDefinition.getSCustomKeys_Values()!=null && dataChooserDefinition.getSCustomKeys_Values().length>0) {
            
            for (int i=0; i<dataChooserDefinition.getSCustomKeys_Values().length; i++) {
                String sCustomKeys_Value = dataChooserDefinition.getSCustomKeys_Values()[i];
                
                sbResult.append("oChooserConfig_chooser_");
                sbResult.append(sWorkflowVariableId);
                sbResult.append(".sCustomKeys_Values[");
                sbResult.append(String.valueOf(i));
                sbResult.append("] = '");
                // escapeEcmaScript returns null for null input, and StringBuilder appends that as
                // the text "null", so a null value reaches the client as the string 'null'.
                sbResult.append(StringEscapeUtils.escapeEcmaScript(sCustomKeys_Value));
                sbResult.append("';\n");
                
            }
        }
        
        if (dataChooserDefinition.getSColumnTextAlign_Keys()!=null && dataChooserDefinition.getSColumnTextAlign_Keys().length>0) {
            
            for (int i=0; i<dataChooserDefinition.getSColumnTextAlign_Keys().length; i++) {
                String sColumnTextAlign_Key = dataChooserDefinition.getSColumnTextAlign_Keys()[i];
                
                sbResult.append("oChooserConfig_chooser_");
                sbResult.append(sWorkflowVariableId);
                sbResult.append(".sColumnTextAlign_Keys[");
                sbResult.append(String.valueOf(i));
                sbResult.append("] = '");
                sbResult.append(StringEscapeUtils.escapeEcmaScript(sColumnTextAlign_Key));
                sbResult.append("';\n");
                
            }
        }
        
        if (dataChooserDefinition.getSColumnTextAlign_Values()!=null && dataChooserDefinition.getSColumnTextAlign_Values().length>0) {
            
            for (int i=0; i<dataChooserDefinition.getSColumnTextAlign_Values().length; i++) {
                String sColumnTextAlign_Value = dataChooserDefinition.getSColumnTextAlign_Values()[i];
                
                sbResult.append("oChooserConfig_chooser_");
                sbResult.append(sWorkflowVariableId);
                sbResult.append(".sColumnTextAlign_Values[");
                sbResult.append(String.valueOf(i));
                sbResult.append("] = '");
                sbResult.append(StringEscapeUtils.escapeEcmaScript(sColumnTextAlign_Value));
                sbResult.append("';\n");
                
            }
        }
        
        sbResult.append("oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        sbResult.append(".sClassFullName = '");
        // A null class name is likewise written as the text 'null'.
        sbResult.append(StringEscapeUtils.escapeEcmaScript(dataChooserDefinition.getSClassNameWithPackage()));
        sbResult.append("';\n");
        
        sbResult.append("oChooserConfig_chooser_");
        sbResult.append(sWorkflowVariableId);
        sbResult.append(".nPageSize = ");
        // The page size is looked up from the user's settings on every render and is never cached.
        sbResult.append(getUserDefinedPageSize(sUserId));
        sbResult.append(";\n");
        
        // A null type throws here. Types other than window and combobox get no extra config
        // object.
        if (dataChooserDefinition.getSType().compareToIgnoreCase("window") == 0) {
            
            sbResult.append("var oWindowConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(" = new Object();\n");
            sbResult.append("oWindowConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".sWindowTitle = '");
            // The window title is the only localized text in the output.
            sbResult.append(StringEscapeUtils.escapeEcmaScript(oMessage.getString("Wybierz_wartosc")));
            sbResult.append("';\n");
            sbResult.append("oWindowConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".sComboElementId = '");
            sbResult.append(StringEscapeUtils.escapeEcmaScript(sWorkflowVariableId));
            sbResult.append("';\n");
            
        } else if (dataChooserDefinition.getSType().compareToIgnoreCase("combobox") == 0) {
            
            sbResult.append("var oComboboxConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(" = new Object();\n");
            
            sbResult.append("oComboboxConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".bForceSelection = ");
            // Booleans are written as bare true/false literals.
            sbResult.append(String.valueOf(dataChooserDefinition.isBForceSelection()));
            sbResult.append(";\n");
            
            sbResult.append("oComboboxConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".bDisableKeyFilter = ");
            sbResult.append(String.valueOf(dataChooserDefinition.isBDisableKeyFilter()));
            sbResult.append(";\n");
            
            sbResult.append("oComboboxConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".lazyInit = ");
            sbResult.append(String.valueOf(dataChooserDefinition.isLazyInit()));
            sbResult.append(";\n");
            
            sbResult.append("oComboboxConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".sComboElementId = '");
            sbResult.append(StringEscapeUtils.escapeEcmaScript(sWorkflowVariableId));
            sbResult.append("';\n");
            
            sbResult.append("oComboboxConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".bIsGridEditor = ");
            // Neither builder in this class sets the grid-editor flag, so its value comes from
            // DataChooserDefinition's default or from other callers.
            sbResult.append(String.valueOf(dataChooserDefinition.isBGridEditor()));
            sbResult.append(";\n");
            
            sbResult.append("oComboboxConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            // These three properties are always written as null placeholders.
            sbResult.append(".oParentGrid = null;\n");

            sbResult.append("oComboboxConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".oRegEx = null;\n");

            sbResult.append("oComboboxConfig_chooser_");
            sbResult.append(sWorkflowVariableId);
            sbResult.append(".oMaskRe = null;\n");
            
        }
        
        // Closes the HTML comment marker and the script element opened at the top of the output.
        sbResult.append("//-->\n");
        sbResult.append("</script>\n");
        
        return sbResult.toString();
    }
    
    /**
     * Metoda pobiera wielkosc strony uzytkownika
     * @param sUserId
     * @return 
     */
    private static int getUserDefinedPageSize(String sUserId) {
        // Returns 20 when the setting is blank or equals "default" in any case; otherwise the
        // setting is parsed as a number.
        try {
            String sPageSize = ServiceFactory.getUserSettingsService().getSetting(sUserId, UserSettingsService.UserSetting.PAGE_SIZE);
            
            if (!StringUtils.isNotBlank(sPageSize) ||
                sPageSize.compareToIgnoreCase("default") == 0) {
                
                return 20;
            }
            
            Long lPageSize = Long.parseLong(sPageSize);
            // intValue keeps only the low 32 bits, so 2147483648 becomes -2147483648.
            return lPageSize.intValue();
            
        } catch (Exception e) {
            // A non-numeric setting such as "abc", or a failure in the settings service, is logged
            // and falls back to 20.
            log.error(e.getMessage(), e);
        }
        
        return 20;
    }
}
