/*
 * Turns a stored Advanced Search view into a report view. The constructor loads the view's
 * variables, builds and validates their SQL, then sets each result column's type from the workflow
 * process definition, falling back to the validator's type. Only variables marked active in the
 * search get view names. Those names drive size, variableViewNames and populate. The typed
 * ViewQuery answers toSQL and type.
 */
package com.talrarex.util.reports.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.SharkFunctions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Klasa implementująca widok zajmujący się transformowaniem Advanced Search na zapytania.
 */
public class _SearchView implements View
{
	/**
	 * Id widoku Advanced Searcha.
	 */
	private long id;
	
	/**
	 * Użytkownik.
	 */
	private String user;
	
	/**
	 * Pary zmiennych i ich nazw.
	 */
	private HashMap<String, String> variableNames;
	
	/**
	 * Zapytanie.
	 */
	private ViewQuery vQuery;
	
	private static Logger log = Logger.getLogger(_SearchView.class);
	
	/**
	 * Tworzy nową reprezentację widoku.
	 * 
	 * @param viewId id widoku
	 * @param userName nazwa użytkownika
	 * @throws SQLException 
	 */
	public _SearchView(long viewId, String userName) throws SQLException
	{
		this.id = viewId;
		this.user = userName;
		
		DBManagement dbm = new DBManagement();
		
		// Pobiera zmienne
		ArrayList<AdvanceVariableForm> avf = new ArrayList<AdvanceVariableForm>();
		// The view id is passed as a string. The list feeds both the SQL builder and the
		// active-name map below.
		ArrayList<AdvanceSearchVariableTable> asv = dbm.GetAllAdvanceSearchVariableInView(Long.toString(this.id));
		for( AdvanceSearchVariableTable v_asv : asv ) {
			avf.add(new AdvanceVariableForm(v_asv));
		}
		
		// Z nich tworzy zapytanie.
		AdvanceVariableForm[] avcArray = new AdvanceVariableForm[avf.size()];
		String sql = dbm.getAdavanceProcessSearchQuery(avf.toArray(avcArray), this.user);
		
		// ViewQuery validates the SQL. If the validator rejects it or types can't be read, it
		// throws SQLException, so construction fails.
		this.vQuery = new ViewQuery( sql );
		
		// a view stores only the variables its form posted, so the process definition is found by its name
		String sProcessDefId = avf.stream().filter(v -> "procDefId".equals(v.getName())).map(AdvanceVariableForm::getValue).findFirst().orElse(null);
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
		
		HashMap<String, String> nametype = new HashMap<String, String>();
		
		// Validator types must be read here as fallbacks before setNamesTypes replaces the map.
		// The keys are copied so that map isn't iterated while it is swapped.
		String [] keys = new String[vQuery.variableSet().size()];
		keys = vQuery.variableSet().toArray(keys);
		for(int i = 0; i < keys.length; i++) {
			String id = keys[i];
			String type = getVarTypeForVarId(wp, id);
			
			if(type != null) {
				nametype.put(id, type.toUpperCase());
			} else {
				nametype.put(id, vQuery.type(id));
			}
		}

		// From here on type() answers from the process-derived map. Columns absent from it get
		// "STRING".
		this.vQuery.setNamesTypes( nametype );
		
		// Pamięta nazwy widokowe aktywnych zmiennych
		this.variableNames = new HashMap<String, String>();
		for (AdvanceVariableForm v : avf) {
			try {
				// A null active flag throws inside the try. It is logged at debug and that
				// variable gets no view name. Names are lowercased, so keys may differ in case
				// from the query's columns.
				if( v.getActive().compareToIgnoreCase("on") == 0 ) {
					this.variableNames.put(v.getName().toLowerCase(), v.getViewname());
				}
			} catch (Exception e) {
				log.debug("Exception: " + e.getLocalizedMessage());
			}
		}
		
	}
	
	/**
	 * Returns null when the process or the field can't be found, which makes the caller use the
	 * validator's type. Otherwise it takes the field's basic type, and a non-null SUBTYPE extended
	 * attribute overrides it.
	 */
	private static String getVarTypeForVarId(WorkflowProcess wp, String sID) {
		String sType = null;
		try {
			if(wp != null && sID != null) {
				DataField dataField = wp.getDataField(sID);
				if(dataField != null) {
					DataType dataType = dataField.getDataType();
					if(dataType != null) {
						sType = dataType.getDataTypes().getBasicType().getType();
					}
					
					ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
					if (extAttrs != null) {
						ExtendedAttribute oneExtAttr = extAttrs.getFirstExtendedAttributeForName("SUBTYPE");
						if (oneExtAttr != null) {
							String subType = oneExtAttr.getVValue();
							if(subType != null) {
								sType = subType;
							}
						}
					}
					
				}
			}
			// Normalises to one of string, date, float or integer. For example "INTEGER" becomes
			// "integer", and "BOOLEAN" becomes "boolean" and then "string". A value containing
			// DATE is mapped before AMOUNT is checked.
			if(sType != null) {
				if(sType.contains("DATE") || sType.contains("date")) {
					sType = "DATE";
				}
				if(sType.contains("AMOUNT") || sType.contains("amount")) {
					sType = "FLOAT";
				}
				sType = sType.toLowerCase();
				if(!(sType.equalsIgnoreCase("string") || 
						sType.equalsIgnoreCase("date") ||
						sType.equalsIgnoreCase("float") ||
						sType.equalsIgnoreCase("integer")
						)) {
					sType = "string";
				}
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}

		return sType;
	}
	
	@Override
	public String toSQL()
	{
		return vQuery.toSQL();
	}

	@Override
	public int size()
	{
		// Counts only the active variables, not every column of the query.
		return this.variableNames.size();
	}

	@Override
	public long save(String reportName)
	{
		// Nothing is stored; the result is -1 for every report name.
		return -1;
	}

	@Override
	public HashMap<String, String> variableViewNames()
	{
		return this.variableNames;
	}

	@Override
	public String type(String name)
	{
		return this.vQuery.type(name);
	}
	
	@Override
	public void populate(ReportVariableForm[] reportVariableForm)
	{
		// Jeśli pierwsze pole formularza ma niepustą nazwę, tablica jest
		// już wypełniona i nie ruszamy jej.
		if (reportVariableForm[0] != null && reportVariableForm[0].getName() != null && !reportVariableForm[0].getName().equals("")) {
			return;
		}
		
		// Slots are filled in HashMap iteration order. The array needs at least as many slots as
		// there are active variables, or the assignment throws ArrayIndexOutOfBoundsException.
		int i = 0;
		for (String name : this.variableNames.keySet()) {
			ReportVariableForm v = new ReportVariableForm();
			v.setName(name);
			v.setViewname(this.variableNames.get(name));
			v.setActive("on");
			
			reportVariableForm[i++] = v;
		}
	}
	
	@Override
	public long id()
	{
		return this.id;
	}
}
