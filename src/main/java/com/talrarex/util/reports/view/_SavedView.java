/*
 * Wraps another view and passes every call to it except id, so a report built on it gets the same
 * SQL, variables, types and form filling, and saving goes through the wrapped view.
 */
package com.talrarex.util.reports.view;

import com.talrarex.struts.form.ReportVariableForm;

import java.util.HashMap;

public class _SavedView implements View
{
	private View baseView;
	
	public _SavedView(View view)
	{
		this.baseView = view;
	}
	
	@Override
	public void populate(ReportVariableForm[] reportVariableForm)
	{
		baseView.populate(reportVariableForm);
	}

	@Override
	public int size()
	{
		return baseView.size();
	}

	@Override
	public String toSQL()
	{
		return baseView.toSQL();
	}

	@Override
	public String type(String name)
	{
		return baseView.type(name);
	}

	@Override
	public HashMap<String, String> variableViewNames()
	{
		return baseView.variableViewNames();
	}

	@Override
	public long save(String reportName)
	{
		return baseView.save(reportName);
	}
	
	/**
	 * Gives -1 whatever id the wrapped view has, even after save has stored it.
	 */
	@Override
	public long id()
	{
		return -1;
	}
}
