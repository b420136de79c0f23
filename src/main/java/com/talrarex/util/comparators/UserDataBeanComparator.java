package com.talrarex.util.comparators;

import com.talrarex.util.workflowData.UserDataBean;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * Orders users of a data chooser by the column that it sorts on: the user id (FIELD_DATA_USER_ID),
 * the first name (FIELD_DATA_FIRST_NAME) or, for any other column, the last name; "desc" (in any
 * case) reverses the order. Texts compare without regard to case, missing values first.
 */
public class UserDataBeanComparator implements Comparator<UserDataBean> {

	private final boolean descending;
	private final String orderProperty;

	public UserDataBeanComparator(String order, String orderProperty) {
		this.descending = StringUtils.equalsIgnoreCase("desc", order);
		this.orderProperty = orderProperty;
	}

	@Override
	public int compare(UserDataBean a, UserDataBean b) {
		int result = StringUtils.compareIgnoreCase(value(a), value(b));
		return descending ? -result : result;
	}

	private String value(UserDataBean user) {
		if ("FIELD_DATA_USER_ID".equals(orderProperty)) {
			return user.getSUserName();
		} else if ("FIELD_DATA_FIRST_NAME".equals(orderProperty)) {
			return user.getSUserFirstName();
		}
		return user.getSUserLastName();
	}
}
