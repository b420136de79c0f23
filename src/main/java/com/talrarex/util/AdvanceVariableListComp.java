package com.talrarex.util;

import java.util.Comparator;

import com.talrarex.struts.form.AdvanceVariableForm;

/**
 * Orders the variables of a search view by their position (a whole number as text); a variable
 * without a position, or with one that is no number, comes after the others.
 */
public class AdvanceVariableListComp implements Comparator<AdvanceVariableForm> {

	@Override
	public int compare(AdvanceVariableForm a, AdvanceVariableForm b) {
		return Long.compare(position(a), position(b));
	}

	private static long position(AdvanceVariableForm v) {
		String p = v == null ? null : v.getPosition();
		if (p == null) {
			return Long.MAX_VALUE;
		}
		try {
			return Long.parseLong(p.trim());
		} catch (NumberFormatException e) {
			return Long.MAX_VALUE;
		}
	}
}
