package com.talrarex.util.reports.view;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Implementuje widok danych organizowane jako SQL.
 * 
 * Użytkownik ma tutaj zupełną kontrolę nad tym co chce zobaczyć.
 */
public class _SQLView implements View
{
	private HashMap<String, String> variables;
	
	private ViewQuery viewQuery;
	
	private String user;
	
	private DBManagement dbm;
	
	private long id;
	
	/**
	 * Tworzy nowy widok dla zadanego zapytania.
	 * 
	 * @param sqlQuery zapytanie
	 * @param userName nazwa użytkownika
	 * @param id id widoku lub -1 dla nowego
	 * @throws SQLException 
	 */
	public _SQLView(String sqlQuery, String userName, long id) throws SQLException
	{
		this.viewQuery = new ViewQuery(sqlQuery);
		
		this.variables = null;
		this.user = userName;
		this.dbm = new DBManagement();
		
		this.id = id;
	}
	
	@Override
	public int size()
	{
		return variableViewNames().size();
	}

	@Override
	public String toSQL()
	{
		return viewQuery.toSQL();
	}

	@Override
	public long save(String reportName)
	{
		UserSearchViewTable table =
			new UserSearchViewTable("_aux_view_" + reportName, "", "private",
									"SQLQuery", "_aux_" + user, viewQuery.toSQL());
		if (this.id == -1) {
			this.id = dbm.addUserSearchView(table);
		} else {
			table.setId(this.id);
			this.id = dbm.changeUserSearchView(table);
		}
		return this.id;
	}

	@Override
	public HashMap<String, String> variableViewNames()
	{
		if (this.variables == null) {
			this.variables = new HashMap<String,String>();
			for (String name : viewQuery.variableSet()) {
				this.variables.put(name, name);
			}
		}
		return this.variables;
	}

	@Override
	public void populate(ReportVariableForm[] rvf)
	{
		// Jeśli pierwsze pole formularza ma niepustą nazwę, tablica jest
		// już wypełniona i nie ruszamy jej.
		if (rvf[0] != null && rvf[0].getName() != null && !rvf[0].getName().equals("")) {
			return;
		}
		
		int i = 0;
		for (String name : variableViewNames().keySet()) {
			ReportVariableForm v = new ReportVariableForm();
			v.setName(name);
			v.setViewname(this.variables.get(name));
			v.setActive("on");
			
			rvf[i++] = v;
		}
	}

	@Override
	public String type(String name)
	{
		return this.viewQuery.type(name);
	}

	@Override
	public long id()
	{
		return this.id;
	}
}
