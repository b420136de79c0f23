package com.talrarex.util.workflowData;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Names of the things the loaded process definitions declare: the process definitions themselves,
 * their activities and their variables (data fields).
 */
public class ProcessData {

    /**
     * @return process definition id to process name, for every process definition of the loaded
     *         packages' current versions
     */
    public HashMap<String, String> getProcessDefIdsNames() {
        HashMap<String, String> result = new LinkedHashMap<String, String>();
        for (WorkflowProcess wp : SharkFunctions.getPackageManager().getAllWorkflowProcesses()) {
            result.put(wp.getId(), wp.getName());
        }
        return result;
    }

    /**
     * @return activity definition id to activity name for the activities of the process
     *         definition; empty for an unknown one
     */
    public HashMap<String, String> GetProcessActivitiesDefIdsDefNamesPairs(String processDefId) {
        HashMap<String, String> result = new LinkedHashMap<String, String>();
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        if (wp != null) {
            for (Object element : wp.getActivities().toElements()) {
                Activity activity = (Activity) element;
                result.put(activity.getId(), activity.getName());
            }
        }
        return result;
    }

    /**
     * @return variable id to variable name for the variables of the process definition: its own
     *         data fields and its package's, the process's winning on a shared id; empty for an
     *         unknown process definition
     */
    public static Map<String, Object> getProcessVariableIdNameMap(String processDefId) {
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        return wp == null ? new LinkedHashMap<String, Object>() : variableNames(wp);
    }

    private static Map<String, Object> variableNames(WorkflowProcess wp) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Object element : wp.getPackage().getDataFields().toElements()) {
            DataField field = (DataField) element;
            result.put(field.getId(), field.getName());
        }
        for (Object element : wp.getDataFields().toElements()) {
            DataField field = (DataField) element;
            result.put(field.getId(), field.getName());
        }
        return result;
    }

    /**
     * The fields of the process search that every process has, in the positions the search form
     * gives them, with the keys of their labels.
     */
    static final String[][] SEARCH_FIELDS = {
            { "processType", "Typ_procesu" }, { "procName", "Nazwa_procesu" }, { "procDescr", "Opis_procesu" },
            { "procInitiator", "Inicjator" }, { "procStateSelect", "Status_procesu" }, { "realizationPercent", "Procent_realizacji" },
            { "procStart", "Data_rozpoczecia" }, { "procFinish", "Data_zakonczenia" }, { "processDeadline", "Przekroczenie_terminu_w_dn" },
            { "taskName", "Nazwa_zadania" }, { "taskStateSelect", "Status_zadania" }, { "taskUser", "Uzytkownik" },
            { "taskStart", "Data_rozpoczecia" }, { "taskFinish", "Data_zakonczenia" }, { "taskDeadline", "Przekroczenie_terminu_zadania_w_dn" },
            { "onlyActiveTask", "Tylko_zadania_do_wykonania" }, { "onlyLoggedUserTask", "Tylko_moje_zadania" }, { "procDefId", "n_a" },
            { "taskDeadlineName", "Nazwa_terminu_ostatecznego" }, { "resultsInOneRow", "Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu" } };

    /**
     * Searches processes (or, when a task field is shown, their activities) of the process
     * definition as the administrator, like the advanced search form does.
     *
     * @param activeProcVar ids of the process variables to show in the results
     * @param activeDefVar fields of the process (and its activities) to show: procDescr,
     *            procInitiator, taskName, taskStateSelect… (see {@link #SEARCH_FIELDS})
     * @param searchValues the conditions: field or variable id to the value it must have; procDefId
     *            is required; a date range is "from;to"; procStateSelect may end with * ("open*")
     * @param wp the process definition, whose variables can be searched and shown
     * @return the processes or activities found
     */
    public ArrayList<AdvanceSearchResult> search(ArrayList<String> activeProcVar, ArrayList<String> activeDefVar,
            HashMap<String, String> searchValues, WorkflowProcess wp) throws Exception {
        if (!searchValues.containsKey("procDefId")) {
            throw new IllegalArgumentException("Nie podano procDefId");
        }
        I18N messages = new I18N();
        List<AdvanceVariableForm> form = new ArrayList<AdvanceVariableForm>();
        for (String[] field : SEARCH_FIELDS) {
            form.add(searchField(field[0], messages.getString(field[1]), activeDefVar.contains(field[0]), searchValues));
        }
        for (Map.Entry<String, Object> variable : variableNames(wp).entrySet()) {
            String id = variable.getKey();
            form.add(searchField(id, String.valueOf(variable.getValue()), activeProcVar.contains(id), searchValues));
        }
        return new DBManagement().AdavanceProcessSearch(form.toArray(new AdvanceVariableForm[form.size()]), "admin", 0, 0, 0, null,
                new Vector(), false);
    }

    /**
     * A field of the search form: shown when asked for or when it carries a condition; a value
     * "from;to" is a range.
     */
    static AdvanceVariableForm searchField(String id, String viewName, boolean shown, Map<String, String> searchValues) {
        AdvanceVariableForm field = new AdvanceVariableForm();
        field.setName(id);
        field.setViewname(viewName);
        String value = searchValues.get(id);
        if (value == null) {
            field.setValue("");
        } else {
            int range = value.indexOf(';');
            if (range >= 0) {
                field.setValue(value.substring(0, range));
                field.setValue2(value.substring(range + 1));
            } else {
                field.setValue(value);
            }
        }
        if (shown || value != null) {
            field.setActive("on");
        }
        return field;
    }
}
