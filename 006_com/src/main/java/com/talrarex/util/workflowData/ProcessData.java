package com.talrarex.util.workflowData;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

/**
 * Names of the things the loaded process definitions declare: the process definitions themselves,
 * their activities and their variables (data fields).
 */
public class ProcessData {

    /**
     * @return process definition id to process name, for every process definition the engine has
     *         loaded (the name of the newest version)
     */
    public HashMap<String, String> getProcessDefIdsNames() {
        HashMap<String, String> result = new LinkedHashMap<String, String>();
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
            @SuppressWarnings("unchecked")
            List<ProcessDefinition> definitions = session.createCriteria(ProcessDefinition.class).addOrder(Order.asc("objectId")).list();
            // Ascending keys: a newer version's name replaces an older one's.
            for (ProcessDefinition definition : definitions) {
                result.put(definition.getProcessDefinitionId(), definition.getName());
            }
        } finally {
            session.close();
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
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        if (wp != null) {
            for (Object element : wp.getPackage().getDataFields().toElements()) {
                DataField field = (DataField) element;
                result.put(field.getId(), field.getName());
            }
            for (Object element : wp.getDataFields().toElements()) {
                DataField field = (DataField) element;
                result.put(field.getId(), field.getName());
            }
        }
        return result;
    }
}
