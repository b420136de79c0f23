/*
 * Builds private advanced-search views and their search variables, either from arguments or in
 * bulk from a spreadsheet. The import checks each row, groups rows by view name, takes the view
 * settings from the first row of a view, and takes a variable from every row of that view whose
 * variable name maps to an id. Names map through translated standard labels and, when a process is
 * named, through that process's data fields; a procDefId variable is then added. Each view is
 * stored first, and its generated id is written into each variable before the variable is stored.
 */
package com.talrarex.CUF.util.extension.view;

import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SharkFunctions;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ViewServiceImpl implements ViewService {
	/**
	 * Static, so one DBManagement instance is shared by all instances and calls.
	 */
	private static DBManagement dbm = new DBManagement();
	
	
	@Override
	public void addView(String name, String description,
			Boolean groupAcceptation, Boolean acceptFromAllPages, Boolean showResults, Boolean showFilterForm, 
			String userName, List<AdvanceSearchVariableTable> variables) {
		
		// Each view is PRIVATE and of type "advanceSearch". The Boolean flags are stored as "true"
		// or "false" text, and a null flag throws NullPointerException at toString.
		UserSearchViewTable userSearchView = new UserSearchViewTable(name, description, ViewAccessLevel.PRIVATE, "advanceSearch", userName, "");
		userSearchView.setShowFormOnResult(showFilterForm.toString());
		userSearchView.setAcceptManyTasks(groupAcceptation.toString());
		userSearchView.setAcceptFromAllPages(acceptFromAllPages.toString());
		userSearchView.setShowSearchResultOnResult(showResults.toString());
		// The view must be saved first, because its generated id is written into each variable
		// before that variable is saved.
		Long id = dbm.addUserSearchView(userSearchView);
		
		for (AdvanceSearchVariableTable av : variables) {
			av.setViewid(id.toString());
			dbm.addAdvanceSearchVariable(av);
		}
		
	}
	
	@Override
	public void addView(String name, String description,
			Boolean groupAcceptation, Boolean showResults, Boolean showFilterForm, 
			String userName, List<AdvanceSearchVariableTable> variables) {
		
		// Same as the other overload, but leaves acceptFromAllPages unset.
		UserSearchViewTable userSearchView = new UserSearchViewTable(name, description, ViewAccessLevel.PRIVATE, "advanceSearch", userName, "");
		userSearchView.setShowFormOnResult(showFilterForm.toString());
		userSearchView.setAcceptManyTasks(groupAcceptation.toString());
		userSearchView.setShowSearchResultOnResult(showResults.toString());
		Long id = dbm.addUserSearchView(userSearchView);
		
		for (AdvanceSearchVariableTable av : variables) {
			av.setViewid(id.toString());
			dbm.addAdvanceSearchVariable(av);
		}
		
	}
	

	@Override
	public void importFromExcel(String path) throws Exception {
		ExcelReader er = new ExcelReader();
		List<Map<String, Object>> data = er.readExcel(path);
		
		Set<String> processed = new HashSet<>();
		
		int rowNum = 1;
		for(Map<String, Object> row : data){
			// Runs for every row, repeats included, so each row needs a view name and a user name.
			// rowNum counts data rows from 1 and rises on both paths, so error messages name the
			// right row.
			validate(row, rowNum);
			String viewName = (String) row.get("Nazwa widoku");
			if (processed.contains(viewName)){
				rowNum++;
				//poprzednio dodany widok
				continue;
			}
			// User, description, flags and process name come only from the first row of a view;
			// differing values on its later rows are ignored.
			String userName = (String) row.get("Nazwa użytkownika");
			String viewDesc = (String) row.get("Opis widoku");
			Boolean groupAcceptation = readBoolean(row.get("Grupowa akceptacja"));
			Boolean acceptFromAllPages = readBoolean(row.get("Akceptuj zadania ze wszystkich stron"));
			Boolean showResults = readBoolean(row.get("Pokaż wyniki wyszukiwania"));
			Boolean showFilterForm = readBoolean(row.get("Otwórz filtr wyników"));
			
			List<AdvanceSearchVariableTable> variables = readViewVariables(viewName, groupAcceptation, row, data);
			
			addView(viewName, viewDesc, groupAcceptation, acceptFromAllPages, showResults, showFilterForm, userName, variables);
			
			processed.add(viewName);
			rowNum++;
		}
		
	}
	
	private List<AdvanceSearchVariableTable> readViewVariables(String viewName, Boolean groupAcceptation,
			Map<String, Object> row, List<Map<String, Object>> data) {	
		// Labels are translated through I18N; the process dates have keys of their own
		// (Data_rozpoczecia_procesu, Data_zakonczenia_procesu) apart from the task dates.
		Map<String, String> variablesNameIdMap = getStandardVariablesMap();
		List<AdvanceSearchVariableTable> variables = new ArrayList<>();
		
		String processName = (String) row.get("Nazwa procesu");
		if (StringUtils.isNotBlank(processName)){
			// Process data field names are added after the standard labels, so a field name equal
			// to a label replaces that label's mapping.
			variablesNameIdMap.putAll(getVarIdName(processName));
			String processDefId = getProcessDefIdByName(processName);
			// The procDefId variable comes first in the list, ahead of the variables read from
			// rows.
			variables.add(getProcDefIdVar(processDefId));
		}
		
		variables.addAll(readProcessVariables(viewName, variablesNameIdMap, data));
		
		validateVars(variables,groupAcceptation, row);
		
		return variables;
	}
	
	private void validateVars(List<AdvanceSearchVariableTable> variables, Boolean groupAcceptation, Map<String, Object> row) {
		boolean onlyLoggedUserTask = false;
		boolean onlyActiveTask = false;
		boolean taskNameDefined = false;
		// With group acceptance, the variables must include onlyLoggedUserTask and onlyActiveTask,
		// whose values are not checked, and taskName with a non-blank value. The checks use mapped
		// ids, so a sheet name that mapped to nothing does not count.
		if(groupAcceptation){
			for(AdvanceSearchVariableTable av : variables){
				if(av.getName().equals("onlyLoggedUserTask")){
					onlyLoggedUserTask = true;
				}
				if(av.getName().equals("onlyActiveTask")){
					onlyActiveTask = true;
				}
				if (av.getName().equals("taskName") && StringUtils.isNotBlank(av.getValue())){
					taskNameDefined = true;
				}
			}
			if(!onlyLoggedUserTask || !onlyActiveTask || !taskNameDefined){
				throw new IllegalArgumentException("Przy grupowej akceptacji należy podać Nazwę zadania i zaznaczyc tylko zadania do wykonania i tylko moje zadania");
			}
		}		
	}

	private boolean readBoolean(Object object) {
		if (object == null){
			return false;
		}
		String s = object.toString();
		// Only "tak" in any case gives true; empty cells and any other value give false.
		if (s.equalsIgnoreCase("tak")){
			return true;
		}
		return false;
	}

	private void validate(Map<String, Object> row, int rowNum) {
		String viewName = (String) row.get("Nazwa widoku");
		String userName = (String) row.get("Nazwa użytkownika");
		// Blank covers null, empty and whitespace-only values.
		if(StringUtils.isBlank(viewName)){
			throw new IllegalArgumentException("Nie podano nazwy widoku. Wiersz: " + rowNum);
		}
		if (StringUtils.isBlank(userName)){
			throw new IllegalArgumentException("Nie podano nazwy użytkownika. Wiersz: " + rowNum); 
		}
		
	}

	private Map<String, String> getStandardVariablesMap() {
		// Keys are the texts I18N returns for these message keys, so sheet variable names must
		// match those texts exactly.
		I18N oMessage = new I18N();
		Map<String, String> hmVariablesViewName = new HashMap<>();
        hmVariablesViewName.put(oMessage.getString("Typ_procesu"),"processType");
        hmVariablesViewName.put(oMessage.getString("Nazwa_procesu"),"procName");
        hmVariablesViewName.put(oMessage.getString("Opis_procesu"), "procDescr");
        hmVariablesViewName.put(oMessage.getString("Inicjator"), "procInitiator");
        hmVariablesViewName.put(oMessage.getString("Status_procesu"), "procStateSelect");
        hmVariablesViewName.put(oMessage.getString("Procent_realizacji"), "realizationPercent");
        hmVariablesViewName.put(oMessage.getString("Data_rozpoczecia_procesu"), "procStart");
        hmVariablesViewName.put(oMessage.getString("Data_zakonczenia_procesu"), "procFinish");
        hmVariablesViewName.put(oMessage.getString("Przekroczenie_terminu_w_dn"), "processDeadline");
        hmVariablesViewName.put(oMessage.getString("Nazwa_zadania"), "taskName");
        hmVariablesViewName.put(oMessage.getString("Status_zadania"), "taskStateSelect");
        hmVariablesViewName.put(oMessage.getString("Uzytkownik"), "taskUser");
        hmVariablesViewName.put(oMessage.getString("Data_rozpoczecia"), "taskStart");
        hmVariablesViewName.put(oMessage.getString("Data_zakonczenia"), "taskFinish");
        hmVariablesViewName.put(oMessage.getString("Przekroczenie_terminu_zadania_w_dn"), "taskDeadline");
        hmVariablesViewName.put(oMessage.getString("Tylko_zadania_do_wykonania"), "onlyActiveTask");
        hmVariablesViewName.put(oMessage.getString("Tylko_moje_zadania"),  "onlyLoggedUserTask");
        hmVariablesViewName.put(oMessage.getString("n_a"), "procDefId");
        hmVariablesViewName.put(oMessage.getString("Nazwa_terminu_ostatecznego"), "taskDeadlineName");
        hmVariablesViewName.put(oMessage.getString("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"), "resultsInOneRow");
        
        return hmVariablesViewName;
	}
	
	private AdvanceSearchVariableTable getProcDefIdVar(String processDefId){

        String varName = "procDefId";
		String varValue = processDefId;
	    
	    // Uses the same argument layout as readProcessVariables, with the last five arguments
	    // null.
	    return new AdvanceSearchVariableTable("", varName, varValue ,null, null, null, null, null);
	}
	
	private String getProcessDefIdByName(String processName) {
		return CUFFactory.getProcessHelper().getProcessDefIdByName(processName);
	}

	private Map<String, String> getVarIdName(String processName) {
		String processDefId = getProcessDefIdByName(processName);
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		
		// An unknown process name stops the whole import with IllegalArgumentException; views
		// added for earlier names are not removed here.
		if(wp==null) {			
			throw new IllegalArgumentException("Nie znaleziono procesu o nazwie: " + processName);
		}
		
		Map<String, String> varNameId = new HashMap<>();
		
		DataFields fields = wp.getDataFields();
		for(int i = 0; i < fields.size(); i++){
			DataField df = (DataField) fields.get(i);
			// Maps each data field name to its id: sheet rows give the name, and the id is what
			// gets stored.
			varNameId.put(df.getName(), df.getId());
		}
		
		return varNameId;
	}
	
	private List<AdvanceSearchVariableTable> readProcessVariables(String name,
			Map<String, String> varNameId, List<Map<String, Object>> data) {
		List<AdvanceSearchVariableTable> vars = new ArrayList<>();
		for(Map<String, Object> row : data){
			String viewName = (String) row.get("Nazwa widoku");
			// Scans all rows, so a view's variables may come from anywhere in the sheet, including
			// the row that holds the view settings.
			if (viewName.equals(name)){
				String varName = (String) row.get("Nazwa zmiennej");
				String varValue = (String) row.get("Wartość zmiennej");
				String varValue2 = (String) row.get("Wartość zmiennej 2");				
				String sort = readSort(row.get("Sortowanie"));				
				String active = readBooleanValue(row.get("Widoczność"));
				String position = readInteger(row.get("Pozycja"));
				String uppercase = readBooleanValue(row.get("Pomiń wielkość liter"));
				
				// A sheet name not found in the map gives a null id, and such a row adds no variable.
				String varId = varNameId.get(varName);
				if(varId == null){
					continue;
				}
				
				// varId, not the name from the sheet, is what gets stored.
				AdvanceSearchVariableTable advanceSearchVariableTable = new AdvanceSearchVariableTable("", varId, varValue, varValue2, sort, position, active, uppercase);
				
				vars.add(advanceSearchVariableTable);
			}
		}
		
		return vars;
	}

	private String readSort(Object object) {
		if(object == null){
			return "";
		}
		String sort = object.toString();
		// Only "Rosnąco" in any case gives asc; any other text gives desc, and an empty cell gives
		// an empty string.
		if (sort.equalsIgnoreCase("Rosnąco")){
			return "asc";
		}
		return "desc";
	}

	private String readInteger(Object object) {
		if(object == null){
			// A missing position defaults to 999; text cells are parsed as numbers.
			return "999";
		}
		Double d = (object instanceof Double) ? (Double) object : Double.valueOf(object.toString().trim());
		// intValue truncates: 3.0 gives "3" and "2.7" gives "2"; non-numeric text throws
		// NumberFormatException.
		return String.valueOf(d.intValue());
	}

	private String readBooleanValue(Object object) {
		// An empty cell or "nie" in any case gives null; any other value, even "false", gives
		// "on".
		if(object == null || object.toString().equalsIgnoreCase("nie")){
			return null;
		}
		return "on";
	}

}
