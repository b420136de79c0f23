package com.talrarex.util.reports.util;

import com.talrarex.util.UsersManagement;

import javax.servlet.http.HttpServletRequest;

import org.displaytag.util.ParamEncoder;

/**
 * The page properties of the report result table (displaytag table id "report"): its page, sort and
 * export parameters, the user's page size, and the "sourceType" parameter of the filter form.
 */
public class _PageProperties implements PageProperties {

	/** The id of the result table, whose parameters displaytag names. */
	public static final String TABLE_ID = "report";

	private final String sourceType;

	private final String exportType;

	private final int pageSize;

	private final int offset;

	private final int orderType;

	private final int orderColNr;

	public _PageProperties(HttpServletRequest request, String userName) {
		ParamEncoder encoder = new ParamEncoder(TABLE_ID);
		this.sourceType = request.getParameter("sourceType");
		this.exportType = request.getParameter(encoder.encodeParameterName("e"));
		if (exportType != null) {
			this.pageSize = 0;
			this.offset = 0;
		} else {
			this.pageSize = UsersManagement.getUserDefinedPageSize(userName);
			this.offset = Math.max(0, (number(request.getParameter(encoder.encodeParameterName("p"))) - 1) * pageSize);
		}
		this.orderType = number(request.getParameter(encoder.encodeParameterName("o")));
		this.orderColNr = number(request.getParameter(encoder.encodeParameterName("s")));
	}

	private static int number(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String sourceType() {
		return sourceType;
	}

	@Override
	public String exportType() {
		return exportType;
	}

	@Override
	public int pageSize() {
		return pageSize;
	}

	@Override
	public int offset() {
		return offset;
	}

	@Override
	public int addOrderType() {
		return orderType;
	}

	@Override
	public int addOrderColNr() {
		return orderColNr;
	}
}
