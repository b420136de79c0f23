package com.valdador.pwfl.workflow.variable.format;

import com.talrarex.database.DBManagement;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;

/**
 * The text a process variable's value shows in mails and documents: dates as the program writes
 * them ({@link DBManagement#CONST_DATEFORMAT}), numbers without exponent, and FLOAT variables of
 * SUBTYPE AMOUNT with two decimals, a space between thousands and '.' as decimal mark.
 */
public final class ValueFormatter {

	private ValueFormatter() {
	}

	/** The value as text; the field (the variable's XPDL definition) may be null. Null gives "". */
	public static String getFormattedValue(Object value, DataField field) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(DBManagement.CONST_DATEFORMAT).format((Date) value);
		}
		if ((value instanceof Double || value instanceof Float) && Double.isFinite(((Number) value).doubleValue())) {
			if (isAmount(field)) {
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				symbols.setDecimalSeparator('.');
				symbols.setGroupingSeparator(' ');
				return new DecimalFormat("#,##0.00", symbols).format(((Number) value).doubleValue());
			}
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		}
		return String.valueOf(value);
	}

	private static boolean isAmount(DataField field) {
		if (field == null || field.getExtendedAttributes() == null
				|| !field.getExtendedAttributes().containsElement("SUBTYPE")) {
			return false;
		}
		ExtendedAttribute ea = field.getExtendedAttributes().getFirstExtendedAttributeForName("SUBTYPE");
		return ea != null && "AMOUNT".equalsIgnoreCase(ea.getVValue());
	}
}
