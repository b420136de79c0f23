/*
 * Imports saved search views from spreadsheet rows and stores each view with its search variables.
 * importFromExcel validates every row, and on the first row carrying a given view name it reads
 * that view's settings, then gathers its variables from every row sharing the name through
 * readViewVariables. addView saves the view first and then stamps each variable with the new view
 * id. Sheet variable names are turned into ids through a table of localized standard field labels,
 * extended with the data fields of the named workflow process. View-level columns are therefore
 * taken from the first row of each view only.
 */
package com.talrarex.CUF.util.extension.view;

import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SharkFunctions;
import com.valdador.cuf.util.CUFFactory;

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
     * One static DBManagement is shared by every instance of this class and by every call.
     */
    private static DBManagement dbm = new DBManagement();
	
	/**
     * Dodaje nowy widok
     */
    public void addView(String name, String description, Boolean groupAcceptation, Boolean showResults, Boolean showFilterForm, String userName, List<AdvanceSearchVariableTable> variables) {
        // The three Boolean flags are stored as the strings "true" or "false" via toString, so a
        // null flag throws a NullPointerException; readBoolean never returns null, so calls from
        // importFromExcel always pass.
        UserSearchViewTable userSearchView = new UserSearchViewTable(name, description, "private", "advanceSearch", userName, "");
        userSearchView.setShowFormOnResult(showFilterForm.toString());
        userSearchView.setAcceptManyTasks(groupAcceptation.toString());
        userSearchView.setShowSearchResultOnResult(showResults.toString());
        // The view must be saved before its variables, because each variable is linked through the
        // id returned here.
        Long id = dbm.addUserSearchView(userSearchView);
        for (AdvanceSearchVariableTable av : variables) {
            av.setViewid(id.toString());
            dbm.addAdvanceSearchVariable(av);
        }
    }

	@Override
	public void importFromExcel( String excelPath ) throws Exception {

		List<Map<String, Object>> data = new ExcelReader().readExcel( excelPath );

		// Names of views already imported; a later row repeating a name adds nothing itself, since
		// its variables were collected when the first row for that name was handled.
		Set<String> processed = new HashSet<String>();
		// rowNum counts data rows from 1 and is used only in validation messages; it advances for
		// skipped rows too.
		int rowNum = 1;
		for ( Map<String, Object> row : data ) {
			// Validation stops the import at the first bad row, and views added for earlier rows
			// are not undone here.
			validate( row, rowNum );
			String viewName = (String) row.get( "Nazwa widoku" );

			if( ! processed.contains( viewName ) ) {
				String userName = (String) row.get( "Nazwa użytkownika" );
				String viewDesc = (String) row.get( "Opis widoku" );
				Boolean groupAcceptation = readBoolean( row.get( "Grupowa akceptacja" ) );
				Boolean showResults = readBoolean( row.get( "Pokaż wyniki wyszukiwania" ) );
				Boolean showFilterForm = readBoolean( row.get( "Otwórz filtr wyników" ) );

				// Variables are collected from the whole sheet, including rows after this one that
				// have not been validated yet.
				List<AdvanceSearchVariableTable> variables = readViewVariables( viewName, groupAcceptation, row, data );
				

				addView( viewName, viewDesc, groupAcceptation, showResults, showFilterForm, userName, variables );
				processed.add( viewName );
			}

			rowNum++;
		}

		
	}
	
	// ==================================================================================
	// Metody prywatne
	// ==================================================================================

	private List<AdvanceSearchVariableTable> readViewVariables( String viewName, Boolean groupAcceptation, Map<String, Object> row, List<Map<String, Object>> data ) {

		// Maps localized labels to internal variable names; a fresh map is built per view, so
		// process fields added below never leak into another view.
		Map<String, String> variablesNameIdMap = getStandardVariablesMap();
		List<AdvanceSearchVariableTable> variables = new ArrayList<AdvanceSearchVariableTable>();
		String processName = (String) row.get( "Nazwa procesu" );
		if( StringUtils.isNotBlank( processName ) ) {

			// Process field names are merged over the standard labels, so a field whose name
			// equals a label replaces that label's mapping; an unknown process name throws here.
			variablesNameIdMap.putAll( getVarIdName( processName ) );
      String processDefId = getProcessDefIdByName( processName );
      // The process definition id becomes the first variable of the view, and is only added when a
      // process name is given.
      variables.add( getProcDefIdVar( processDefId ) );
		}


		variables.addAll( readProcessVariables( viewName, variablesNameIdMap, data ) );
		validateVars( variables, groupAcceptation, row );

		return variables;
	}

	private void validateVars( List<AdvanceSearchVariableTable> variables, Boolean groupAcceptation, Map<String, Object> row ) {

		boolean onlyLoggedUserTask = false;
		boolean onlyActiveTask = false;
		boolean taskNameDefined = false;
		
		// With group acceptation the view must hold onlyLoggedUserTask, onlyActiveTask and a
		// non-blank taskName; for example taskName plus onlyActiveTask alone still throws.
		if( groupAcceptation ) {
			for( AdvanceSearchVariableTable av : variables ) {
				if( av.getName().equals( "onlyLoggedUserTask" ) ) {
					onlyLoggedUserTask = true;
				}
				if( av.getName().equals( "onlyActiveTask" ) ) {
					onlyActiveTask = true;
				}
				// Only taskName needs a value; the other two flags count as present whatever their
				// value.
				if( av.getName().equals( "taskName" ) && StringUtils.isNotBlank( av.getValue() ) ) {
					taskNameDefined = true;
				}
			}
			
			if( ! ( onlyLoggedUserTask && onlyActiveTask && taskNameDefined ) ) {
				throw new IllegalArgumentException( "Przy grupowej akceptacji należy podać Nazwę zadania i zaznaczyc tylko zadania do wykonania i tylko moje zadania" );
			}
		}
		
	}

	private boolean readBoolean( Object object ) {
		if( object == null ) {
			return false;
		}
		String s = object.toString();
		// Only "tak" in any letter case gives true; anything else, including "true", gives false.
		if( s.equalsIgnoreCase( "tak" ) ) {
			return true;
		}
		return false;

	}

	private void validate( Map<String, Object> row, int rowNum ) {
		String viewName = (String) row.get( "Nazwa widoku" );
		String userName = (String) row.get( "Nazwa użytkownika" );

		// A blank check covers null, empty and whitespace-only cells; the view name is checked
		// before the user name, so a row missing both reports only the view name.
		if( StringUtils.isBlank( viewName ) ) {
			throw new IllegalArgumentException( "Nie podano nazwy widoku. Wiersz: "+rowNum );
		} else if( StringUtils.isBlank( userName ) ) {
			throw new IllegalArgumentException( "Nie podano nazwy użytkownika. Wiersz: "+rowNum );
		}
		
	}

	private Map<String, String> getStandardVariablesMap() {

        I18N oMessage = new I18N();
        Map<String, String> hmVariablesViewName = new HashMap<String, String>();

        //PROCESS
        hmVariablesViewName.put(oMessage.getString("Typ_procesu"), "processType");
        hmVariablesViewName.put(oMessage.getString("Nazwa_procesu"), "procName");
        hmVariablesViewName.put(oMessage.getString("Opis_procesu"), "procDescr");
        hmVariablesViewName.put(oMessage.getString("Inicjator"), "procInitiator");
        hmVariablesViewName.put(oMessage.getString("Status_procesu"), "procStateSelect");
        hmVariablesViewName.put(oMessage.getString("Procent_realizacji"), "realizationPercent");
        hmVariablesViewName.put(oMessage.getString("Data_rozpoczecia_procesu"), "procStart");
        hmVariablesViewName.put(oMessage.getString("Data_zakonczenia_procesu"), "procFinish");
        hmVariablesViewName.put(oMessage.getString("Przekroczenie_terminu_w_dn"), "processDeadline");

        //TASK
        hmVariablesViewName.put(oMessage.getString("Nazwa_zadania"), "taskName");
        hmVariablesViewName.put(oMessage.getString("Status_zadania"), "taskStateSelect");
        hmVariablesViewName.put(oMessage.getString("Uzytkownik"), "taskUser");
        hmVariablesViewName.put(oMessage.getString("Data_rozpoczecia"), "taskStart");
        hmVariablesViewName.put(oMessage.getString("Data_zakonczenia"), "taskFinish");
        hmVariablesViewName.put(oMessage.getString("Przekroczenie_terminu_zadania_w_dn"), "taskDeadline");

        //OTHER
        hmVariablesViewName.put(oMessage.getString("Tylko_zadania_do_wykonania"), "onlyActiveTask");
        hmVariablesViewName.put(oMessage.getString("Tylko_moje_zadania"), "onlyLoggedUserTask");
        // The n_a label maps to procDefId.
        hmVariablesViewName.put(oMessage.getString("n_a"), "procDefId");
        hmVariablesViewName.put(oMessage.getString("Nazwa_terminu_ostatecznego"), "taskDeadlineName");
        hmVariablesViewName.put(oMessage.getString("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"), "resultsInOneRow");
        
        return hmVariablesViewName;
    }
	
	private AdvanceSearchVariableTable getProcDefIdVar( String processDefId ) {
		String varName = "procDefId";
		String varValue = processDefId;
		// Only the name and the value are filled; the empty first argument and the null sort,
		// position, visibility and case settings are passed as they stand.
		AdvanceSearchVariableTable advanceSearchVariableTable = new AdvanceSearchVariableTable( "",  varName, varValue, null, null, null, null, null );
		
		return advanceSearchVariableTable;
	}

	private String getProcessDefIdByName( String processName ) {
		return CUFFactory.getProcessHelper().getProcessDefIdByName( processName );
	}

	private Map<String, String> getVarIdName( String processName ) {

		// pobranie ID procesu
		String processDefId = getProcessDefIdByName( processName );
		
		
		// pobranie procesu
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId( processDefId );
		
		// A process name with no definition, or whose definition is not found, stops the import
		// with the process name in the message.
		if( wp == null ) {
			throw new IllegalArgumentException( "Nie znaleziono procesu o nazwie: "+processName );
		}

		
		// budowanie mapy nazwa -> id
		Map<String, String> varNameId = new HashMap<String, String>();
		DataFields fields = wp.getDataFields();
		for( int i = 0; i < fields.size(); i++ ) {
			DataField df = (DataField) fields.get( i );
			// Two fields with the same name keep only the id of the later one.
			varNameId.put( df.getName(), df.getId() );
		}
		
		
		return varNameId;
	}

	private List<AdvanceSearchVariableTable> readProcessVariables( String name, Map<String, String> varNameId, List<Map<String, Object>> data ) {

		List<AdvanceSearchVariableTable> vars = new ArrayList<AdvanceSearchVariableTable>();
		for( Map<String, Object> row : data ) {
			String viewName = (String) row.get( "Nazwa widoku" );

			// View names are matched exactly and case-sensitively, so "Widok" and "widok" become
			// separate views.
			if( viewName.equals( name ) ) {

				String varName = (String) row.get( "Nazwa zmiennej" );
				String varValue = (String) row.get( "Wartość zmiennej" );
				String varValue2 = (String) row.get( "Wartość zmiennej 2" );
				// These cells are optional and each reader supplies its own default when a cell is
				// empty.
				String sort = readSort(  row.get( "Sortowanie" ) );
				String active = readBooleanValue(  row.get( "Widoczność" ) );
				String position = readInteger(  row.get( "Pozycja" ) );
				String uppercase = readBooleanValue(  row.get( "Pomiń wielkość liter" ) );

				// A name missing from the map gives a null id, and such a row adds no variable.
				String varId = varNameId.get( varName );
				if( varId == null ) {
					continue;
				}

				AdvanceSearchVariableTable advanceSearchVariableTable = new AdvanceSearchVariableTable( "",  varId, varValue, varValue2, sort, position, active, uppercase );
				
				vars.add( advanceSearchVariableTable );
			}

		}

		return vars;
	}

	private String readSort( Object object ) {

		if( object == null ) {
			return "";
		}
		String sort = object.toString();
		// "Rosnąco" in any letter case gives "asc"; any other non-empty value gives "desc", and an
		// empty cell gives "".
		if( sort.equalsIgnoreCase( "Rosnąco" ) ) {
			return "asc";
		}
		return "desc";
		
	}

	private String readInteger( Object object ) {
		if( object == null ) {
			// A row without a position gets "999".
			return "999";
		}
		// Numeric cells arrive as Double; 3.7 becomes "3". Text cells are parsed as numbers, and
		// non-numeric text throws a NumberFormatException.
		Double d = ( object instanceof Double ) ? (Double) object : Double.valueOf( object.toString().trim() );
		
		// intValue truncates toward zero, so -2.5 becomes "-2".
		return String.valueOf( d.intValue() );
	}

	private String readBooleanValue( Object object ) {
		if( object == null ) {
			return null;
		}
		String active = object.toString();
		// An empty cell or "nie" in any case gives null, meaning the setting is off; any other
		// text, such as "tak" or "x", gives "on".
		if( active.equalsIgnoreCase( "nie" ) ) {
			return null;
		}
		return "on";
	}

	
}
