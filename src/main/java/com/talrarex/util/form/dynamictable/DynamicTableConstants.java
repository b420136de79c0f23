/*
 * Shared names and formats for dynamic tables: column ids and the row-number column id, the
 * separator that joins a column's values into one string, prefixes and names used as variable-set
 * extended attribute values, the per-column attribute names, and the store date format.
 */
package com.talrarex.util.form.dynamictable;

public class DynamicTableConstants {

  public static final String S_ROW_NUMBER_COLUMN_ID = "row_number_column_id";
  public static final String S_COLUMN_ID_PREFIX = "dt_col_id_";
  public static final String S_COLUMN_VALUES_SPLIT_STRING = ";";
  /**
   * Matches any single character other than a semicolon.
   */
  public static final String S_COLUMN_VALUES_SPLIT_REGEX = "(?!;).";
  public static final String S_VARIABLE_SET_EA_VALUE_PREFIX_DT_EVENT = "DT_EVENT_";
  public static final String S_VARIABLE_SET_EA_VALUE_PREFIX_DT_CONF = "DT_CONF_";
  public static final String S_VARIABLE_SET_EA_VALUE_DT_COLLAPSIBLE = "DT_COLLAPSIBLE";
  public static final String S_VARIABLE_SET_EA_VALUE_DT_COLLAPSED = "DT_COLLAPSED";
  public static final String S_VARIABLE_SET_EA_VALUE_DT_TABLE_NAME = "DT_TABLE_NAME";
  public static final String S_VARIABLE_SET_EA_VALUE_DT_TABLE_ID = "DT_TABLE_ID";
  public static final String S_VARIABLE_SET_EA_VALUE_DT_STATEFUL = "DT_STATEFUL";
  public static final String S_VARIABLE_SET_EA_VALUE_DT_LOCAL = "DT_LOCAL";
  public static final String S_VARIABLE_SET_EA_DT_BUTTON = "DT_BUTTON";

  public static final String S_EXTENDED_ATTRIBUTES_NAMES[] = {
    "REQUIREMENT",
    "READONLY",
    "REG_EXPRESSION",
    "SIZE",
    "SUBTYPE",
    "DATA_CHOOSER",
    "DT_SORTABLE",
    "DT_HIDDEN",
    "DT_MENU_DISABLED",
    "DT_FORMAT",
    "DT_ALIGN",
    "DT_DECIMAL_PRECISION",
    "DT_DECIMAL_SEPARATOR",
    "DT_ALLOW_DECIMALS"
  };

  /**
   * ExtJS pattern for a four-digit year, two-digit month and two-digit day, for example
   * 2015-03-07.
   */
  public static final String S_EXTJS_STORE_DATE_FORMAT = "Y-m-d";

  
}
