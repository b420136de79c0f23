package com.talrarex.util.reports;

import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.Tools;
import com.talrarex.util.reports.sqlquery.SQLQuery;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view._SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.DynaActionForm;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Klasa implementująca raport.
 */
public class _DynaReport implements Report
{
	
	/**
	 * Widok z jakiego korzysta raport.
	 */
	private View view;
	
	
	/**
	 * Pola raportu.
	 */
	private ArrayList<ReportVariableForm> rvf;
	
	/**
	 * Tablica z polami raportu przekazana do formularza.
	 */
	private ReportVariableForm[] reportVariableForms;
	
	/**
	 * Obiekt reprezentujący transformacje stale używanego zapytania.
	 */
	private SQLQuery query;
	
	/**
	 * Pole przechowujące informacje na temat zmiennych Advanced Searcha.
	 */
	private FilterVariableForm[] filterVar;
	
	/**
	 * Nazwy widokowe zmiennych używanych w tym raporcie.
	 */
	private HashMap<String, String> viewnames;
	
	/**
	 * Opisy funkcji agregujących.
	 */
	private final static HashMap<String, String> descr = new HashMap<String, String>();
	
	private static Logger log;
	
	static
	{
		descr.put("sum", "Suma");
		descr.put("avg", "Srednia");
		descr.put("min", "Minimum");
		descr.put("max", "Maksimum");
		descr.put("count", "Liczba");
		
		log = Logger.getLogger(_DynaReport.class);
	}
	
	/**
	 * Tworzy nowy obiekt reprezentujący raport
	 * 
	 * @param view                widok na którym tworzony raport
	 * @param reportVariableForm  tablica z polami raportu z formularza 
	 */
	public _DynaReport(View view, ReportVariableForm[] reportVariableForm)
	{
		this.view = view;
		this.reportVariableForms = reportVariableForm;
		
		int size = 0;
		for (ReportVariableForm r : reportVariableForm) {
			if (r.getName() != null) {
				r.setName(r.getName().toLowerCase());
				++size;
			}
		}
		
		// Nie chcemy, żeby zawierał pola bez nazw (ie. null).
		if (size < reportVariableForm.length) {
			ReportVariableForm[] newR = new ReportVariableForm[size];
			int j = 0;
			for (ReportVariableForm r : reportVariableForm) {
				if (r.getName() != null) {
					newR[j++] = r;
				}
			}
			this.reportVariableForms = newR;
		}
		
		this.viewnames = new HashMap<String, String>();
		this.rvf = new ArrayList<ReportVariableForm>();
		// Lista pomocnicza, bo nie wiadomo z góry który zmiennych użyje filtr
		// (ie. nie wiadomo czy nie zostaną usunięte z formy).
		ArrayList<FilterVariableForm> filterList = new ArrayList<FilterVariableForm>();
		
		boolean hasProcessDefId = false; 
		
		this.query = new SQLQuery();
		SQLQuery q1 = new SQLQuery();
		q1.addSource(this.view.toSQL());
		
		for (ReportVariableForm v : this.reportVariableForms) {
			if (v == null) {
				break;
			}
			String name = v.getName();
			if (!isViewVariable(name)) {
				log.debug("Pominięto pole spoza widoku: " + name);
				continue;
			}
			if (StringUtils.equalsIgnoreCase(name, "procdefid")) {
				hasProcessDefId = true;
			}
			String type = view.type(name);
			
			q1.addCol(name, v.getActive(), v.getGrouped(), "", type);
			rvf.add(v);
			
			if (on(v.getActive())) {
				viewnames.put(v.getName(), v.getViewname());
				
				filterList.add(filterVariableForm(v, null));
			}
			if (on(v.getSum())) {
				manifest(v, "sum", filterList, q1);
			}
			if (on(v.getAvg())) {
				manifest(v, "avg", filterList, q1);
			}
			if (on(v.getMax())) {
				manifest(v, "max", filterList, q1);
			}
			if (on(v.getMin())) {
				manifest(v, "min", filterList, q1);
			}
			if (on(v.getCount())) {
				manifest(v, "count", filterList, q1);
			}
		}
		
		if (!hasProcessDefId && isSearchView()) {
			q1.addCol("procdefid", "on", "", "", "STRING");
		}
		
		this.query.addSource(q1);
		this.query.addOrder(q1);
		this.filterVar = new FilterVariableForm[filterList.size()];
		this.filterVar = filterList.toArray(this.filterVar);
		this.reportVariableForms = rvf.toArray(this.reportVariableForms);
	}

	private boolean isSearchView() {
		return view instanceof _SearchView;
	}

	/**
	 * Sprawdza czy pole o zadanej nazwie należy do widoku.
	 * 
	 * @param name nazwa pola
	 * @return {@code true} jeśli widok zawiera zmienną o tej nazwie
	 */
	private boolean isViewVariable(String name)
	{
		if (name == null) {
			return false;
		}
		if (isSearchView() && name.equalsIgnoreCase("procdefid")) {
			return true;
		}
		HashMap<String, String> names = view.variableViewNames();
		if (names == null) {
			return false;
		}
		for (String key : names.keySet()) {
			if (name.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	private void manifest(ReportVariableForm v, String fn,
							ArrayList<FilterVariableForm> filterList,
							SQLQuery q1)
{
	viewnames.put("aggrfn_" + fn +"_"+ v.getName().toLowerCase(),
				  v.getViewname() + " (" + message(descr.get(fn)) + ")");
	filterList.add(filterVariableForm(v, fn));
	rvf.add(reportVariableForm("aggrfn_" + fn +"_"+ v.getName().toLowerCase()));
	
	String name = v.getName();
	String type = view.type(name);
	q1.addCol(name, "on", v.getGrouped(), fn, type);
}

	/**
	 * Konwertuje pole do obiektu nadającego się do wypełnienia formularza 
	 * advanced searcha używanego przy filtrowaniu wyników.
	 * 
	 * @param rv  pole przekazane przez użytkownika
	 * @param aggr nazwa funkcji jeśli stosowana
	 * @return formularz
	 */
	private FilterVariableForm filterVariableForm(ReportVariableForm rv, String aggr)
	{
		FilterVariableForm fv = new FilterVariableForm();
		
		boolean isAggr = aggr != null && !aggr.equals("");
		String name = !isAggr ? rv.getName() : "aggrfn_" + aggr + "_" + rv.getName();
		
		fv.setName(name);
		fv.setViewName(rv.getViewname() + (!isAggr ? "" : " (" + message(descr.get(aggr)) + ")"));
		fv.setValue(rv.getValue());
		fv.setValue2(rv.getValue2());
		fv.setPosition(rv.getPosition());
		fv.setSortType(rv.getSortType());
		fv.setVisible((!on(rv.getActive()) && aggr == null) ? "off" : "on");
		fv.setAggr(isAggr ? "true" : "");
		
		String type = view.type(name);
		if (name.equalsIgnoreCase("procstart") ||
			name.equalsIgnoreCase("taskstart") ||
			name.equalsIgnoreCase("procfinish") ||
			name.equalsIgnoreCase("taskfinish")) {
			type = "SYSTEMDATE";
		}
		if (isAggr) {
			type = aggr.equals("count") ? "INTEGER" : "FLOAT";
		}
		fv.setType(type);
		
			
		
		return fv;
	}
	
	@Override
	public String query(int sortOrderType, String sortColumnName)
	{
		try {
			int colnr = Integer.parseInt(sortColumnName) - 1;
			for (int i = 0; i < filterVar.length && i <= colnr; ++i) {
				if (filterVar[i] == null || filterVar[i].getVisible() == null ||
					!filterVar[i].getVisible().equals("on"))
				{
					++colnr;
				}
			}
			
			String type = sortOrderType == 1 ? "desc" : "asc";
			
			int oldord = query.additionalOrder(type, colnr);
			filterVar[colnr].setSortType(type);
			if (oldord >= 0 && oldord != colnr) {
				filterVar[oldord].setSortType(""); 
			}
		} catch (Exception e) {
			// Dalej użyty będzie stan obecny
		}
		return query.toSQL();
	}
	
	@Override
	public String countQuery()
	{
		return query.selectCount();
	}

	@Override
	public String canFilterResult()
	{
		return "true";
	}
	
	@Override
	public String name()
	{
		return message("Nowy_raport");
	}

	
	@Override
	public String showFormOnResult()
	{
		return "false";
	}

	/**
	 * Tworzy nowe pole raportu o zadanej nazwie. 
	 * 
	 * @param name nazwa pola
	 * @return obiekt formularza
	 */
	private ReportVariableForm reportVariableForm(String name)
	{
		ReportVariableForm rv = new ReportVariableForm(
				name, null, null, null, null, null, null, null, null);
		return rv;
	}

	/**
	 * Sprawdza czy parametr ma wartość "on"
	 * 
	 * @param par wartość opcji
	 * @return {@code true} jeśli "on", {@code false} wpp
	 */
	private static boolean on(String par)
	{
		return par != null && par.compareToIgnoreCase("on") == 0;
	}

	private static String message(String key)
	{
		return new I18N(LocaleContextHolder.getLocale()).getString(key);
	}
	

	@Override
	public String variableViewName(String name)
	{
		return viewnames.get(name);
	}

	@Override
	public FilterVariableForm[] filterVariables(FilterVariableForm[] filter)
	{
		if (filter == null) {
			filter = sort(this.filterVar);
		} else {
			// the page posts the user's choices; each column keeps the type that the report gave it
			for (FilterVariableForm posted : filter) {
				for (FilterVariableForm own : this.filterVar) {
					if (own.getName().equals(posted.getName())) {
						posted.setType(own.getType());
					}
				}
			}
			this.filterVar = sort(filter);
		}
		
		int i = 0;
		for (FilterVariableForm v : this.filterVar) {
			if (v.getPosition() != null && !v.getPosition().equals("999")) {
				++i;
				v.setPosition(Integer.toString(i));
			}
		}
		
		boolean empty = true;
		for (FilterVariableForm v : this.filterVar) {
			if (v.getVisible() != null && v.getVisible().equals("on")) {
				empty = false;
				break;
			}
		}
		
		int sqlPos = 0;
		for (FilterVariableForm v : this.filterVar) {
			
			String name = v.getName();
			String viewName = v.getViewName();
			String value1 = v.getValue();
			String value2 = v.getValue2();
			String sortType =  v.getSortType();
			
			viewnames.put(name, viewName);
			
			if (v.getType().equalsIgnoreCase("SYSTEMDATE")) {
				try {
					if (!Tools.isNullOrEmpty(value1)) {
						long lValue1 = Date.parse(Tools.FormatDateString(value1));
						value1 = String.valueOf(lValue1);
					}
					if (!Tools.isNullOrEmpty(value2)) {
						long lValue2 = Date.parse(Tools.FormatDateString(value2));
						value2 = String.valueOf(lValue2);					
					}
				} catch (Exception e) {
					// Ignoruj błędy związane z datą.
					log.debug("Niepoprawny format daty: "+name+" - "+value1+"  "+value2);
				}
			}
			
			query.constraints(name, value1, value2);
			query.sort(name, sortType, sqlPos++);
			if (empty) {
				v.setVisible("on");
			}
			boolean visible = empty || v.getVisible() != null && v.getVisible().equals("on");
			query.showHide(name, visible);
			
			log.debug(String.format("Report filter: %d. %s (%s), %s - %s, %s",
					sqlPos, name, viewName, value1, value2, sortType));
		}
		
		query.compile();
		
		return this.filterVar;
	}
	
	/**
	 * Sortuje tablicę FilterVariableForm.
	 * 
	 * @param filter sortowana tablica
	 * @return posortowana tabica
	 */
	private FilterVariableForm[] sort(FilterVariableForm[] filter)
	{
		List<FilterVariableForm> list = Arrays.asList(filter);
		Collections.sort(list, new Comparator<FilterVariableForm>(){
			@Override
			public int compare(FilterVariableForm f1, FilterVariableForm f2)
			{
				try {
					return Integer.parseInt(f1.getPosition())
						 - Integer.parseInt(f2.getPosition());
				} catch (Exception e) {
					return 0;
				}
			}});
		filter = list.toArray(filter);
		return filter;
	}

	@Override
	public String description()
	{
		return "";
	}

	@Override
	public List<String> names()
	{
		List<String> names = new ArrayList<String>(this.filterVar.length);
		for (FilterVariableForm v : this.filterVar) {
			// Pokaż tylko zmienne o statusie visible == on
			if (v.getVisible() != null && v.getVisible().equals("on")) {
				names.add(v.getName());
			}
		}
		return names;
	}

	@Override
	public long save(DynaActionForm form)
	{
		return -1;
	}

	@Override
	public void fulfill(DynaActionForm form)
	{
		form.set("variable", this.reportVariableForms);
	}
}
