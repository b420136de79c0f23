/*
 * Reads XPDL definitions for running Shark processes. For a process and activity instance it maps
 * both to definition ids, finds the activity in its package, and turns each CHECK_ACCEPTATION
 * extended attribute, written as properties text, into a CheckAcceptation. For a process it turns
 * each data field into a FormVariable typed by the field's Java type. Instance lookups need a
 * Shark transaction, and the overloads without one take it from the injected manager inside a
 * @SharkTransactional call.
 */
package com.valdador.cuf.xpdl;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.cuf.xpdl.definition.CheckAcceptation;
import com.valdador.cuf.xpdl.definition.FormVariable;
import com.valdador.cuf.xpdl.exception.UnsupportedVariableType;
import com.valdador.cuf.xpdl.type.DateType;
import com.valdador.cuf.xpdl.type.FloatType;
import com.valdador.cuf.xpdl.type.IntegerType;
import com.valdador.cuf.xpdl.type.LongType;
import com.valdador.cuf.xpdl.type.StringType;
import com.valdador.cuf.xpdl.type.VariableType;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class XPDLServiceImpl implements XPDLService {

    /**
     * Name of the activity extended attributes that hold check-acceptation definitions.
     */
    private final String CHECK_ACCEPTATION = "CHECK_ACCEPTATION";
    /**
     * Property keys read from each definition's text.
     */
    private final String ACCEPT_VAR_KEY = "acceptVar";
    private final String CHECK_VAR_KEY = "checkVar";
    private final String SET_VAR_KEY = "setVar";

    private static final Logger log = Logger.getLogger(XPDLServiceImpl.class);

    /**
     * Supplies the current Shark transaction to the overloads that take none.
     */
    @Autowired
    private SharkTransactionManager stm;

    @Override
    @SharkTransactional
    public List<CheckAcceptation> getCheckAcceptationDefinitions(String processId, String activityId) {
        // Delegates with the manager's current transaction, so callers that already hold a
        // transaction can use the other overload directly.
        return getCheckAcceptationDefinitions(stm.getSharkTransaction(), processId, activityId);
    }

    @Override
    public List<CheckAcceptation> getCheckAcceptationDefinitions(SharkTransaction st, String processId, String activityId) {
        // Instance ids are mapped to definition ids first, because the package holds only
        // definitions. Any exception, including the IllegalArgumentException from getActivity, is
        // rethrown wrapped in RuntimeException.
        try {
            Package pack = getPackage(st, processId);
            String processDefId = getProcessDefId(st, processId);
            String activityDefId = getActivityDefId(st, processId, activityId);
            log.info("Pack: " + pack.getId() + " processDefId: " + processDefId + " activityDefId: " + activityDefId);
            Activity act = getActivity(pack, processDefId, activityDefId);
            ExtendedAttributes eas = act.getExtendedAttributes();
            List<String> extendedAttributes = getExtendedAttributes(eas, CHECK_ACCEPTATION);
            // Gives one CheckAcceptation per attribute in attribute order, or an empty list when
            // there are none.
            return buildDefinitions(extendedAttributes);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String getActivityDefId(SharkTransaction st, String processId, String activityId) throws BaseException {
        // Asks Shark's admin interface which activity definition a running activity instance
        // belongs to.
        return Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(st, processId, activityId);
    }

    private String getProcessDefId(SharkTransaction st, String processId) throws BaseException {
        return Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(st, processId);
    }

    private Package getPackage(SharkTransaction st, String processId) throws BaseException,
            ConnectFailed, NotConnected {
        // The package comes from the shared XpdlPackageManager, not from Shark's admin interface.
        return XpdlPackageManager.getInstance().getPackageByProcessId(st, processId);
    }

    private List<CheckAcceptation> buildDefinitions(List<String> extendedAttributes) {
        List<CheckAcceptation> defs = new ArrayList<>();
        for (String attr : extendedAttributes) {
            defs.add(buildDefinition(attr));
        }
        return defs;
    }

    private CheckAcceptation buildDefinition(String attr) {
        // The attribute value is parsed as properties text. For example, lines acceptVar=a,
        // checkVar=c and setVar=r:x give accept a, check c and result r. Absent keys stay null.
        Properties props = readProperties(attr);
        CheckAcceptation ca = new CheckAcceptation();
        ca.setAcceptVarId(props.getProperty(ACCEPT_VAR_KEY));
        ca.setCheckVarId(props.getProperty(CHECK_VAR_KEY));
        // A missing setVar key passes null here, which leaves the result variable null.
        String resultVar = readResultVar(props.getProperty(SET_VAR_KEY));
        ca.setResultVarId(resultVar);
        ca.setRawDefinition(attr);
        return ca;
    }

    // the variable id is the part before the first ':'
    private String readResultVar(String value) {
        if (value == null) {
            return null;
        }
        // For example, "r:x" splits to [r, x] and gives r. "::" splits to an empty array, because
        // trailing empty strings are dropped, and gives null.
        String[] split = value.split(":");
        if (split.length == 0) {
            return null;
        }
        return split[0];
    }

    private Properties readProperties(String attr) {
        Properties props = new Properties();
        try {
            // Properties.load declares IOException, so it is rethrown unchecked with the attribute
            // text in the message.
            props.load(new StringReader(attr));
            return props;
        } catch (IOException e) {
            throw new RuntimeException("Błąd ładowania: " + attr, e);
        }
    }

    private List<String> getExtendedAttributes(ExtendedAttributes eas, String type) {
        // A null lookup result gives an empty list. Elements that are not ExtendedAttribute are
        // logged and skipped.
        ArrayList<?> elements = eas.getElementsForName(CHECK_ACCEPTATION);
        List<String> list = new ArrayList<>();
        if (elements == null) {
            return list;
        }
        for (Object el : elements) {
            if (el instanceof ExtendedAttribute) {
                ExtendedAttribute ea = (ExtendedAttribute) el;
                list.add(ea.getVValue());
            }
            else {
                log.warn("Znalezion nieznany element: " + el);
            }
        }
        return list;
    }

    private Activity getActivity(Package pack, String processDefId, String activityDefId) {
        WorkflowProcess wp = getWorkflowProcess(pack, processDefId);
        // A process definition absent from the package is reported with the package id and
        // processDefId.
        if(wp == null) {
            throw new IllegalArgumentException("Nie znaleziono procesu z pakietu: " + pack.getId() + " o processDefId: " + processDefId);
        }
        return wp.getActivity(activityDefId);
    }

    private WorkflowProcess getWorkflowProcess(Package pack, String processDefId) {
        return pack.getWorkflowProcess(processDefId);
    }

    @SharkTransactional
    @Override
    public List<FormVariable> getFormVariables(String packageId, String processDefId) {
        // This overload resolves no running instance: the package is found by id and the process
        // by definition id, with no Shark admin calls.
        Package pack = XpdlPackageManager.getInstance().getPackage(packageId);
        WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
        DataFields dataFields = wp.getDataFields();
        return buildVars(dataFields);
    }

    @SharkTransactional
    @Override
    public List<FormVariable> getFormVariables(String processId) {
        try {
            // Package and definition id are derived from the running process id. Checked
            // exceptions are wrapped.
            Package pack = this.getPackage(stm.getSharkTransaction(), processId);
            String processDefId = this.getProcessDefId(stm.getSharkTransaction(), processId);
            WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
            DataFields dataFields = wp.getDataFields();
            return buildVars(dataFields);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private List<FormVariable> buildVars(DataFields dataFields) {
        List<FormVariable> vars = new ArrayList<>();
        // Variables keep the order of the process's data fields.
        for (int i = 0; i < dataFields.size(); i++) {
            DataField df = (DataField) dataFields.get(i);
            FormVariable fv = buildFormVariable(df);
            vars.add(fv);
        }
        return vars;
    }

    private FormVariable buildFormVariable(DataField df) {
        String id = df.getId();
        String name = df.getName();
        String javaType = df.getDataType().getJavaType();
        VariableType vt = convertType(javaType, id);
        return new FormVariable(id, name, vt);
    }

    private VariableType convertType(String javaType, String id) {
        // Substring checks run in this order and the first match wins. For example,
        // java.lang.Double gives FloatType and java.util.Date gives DateType, while a type
        // matching none, such as java.lang.Boolean, throws UnsupportedVariableType naming the
        // field id.
        if (javaType.contains("String")) {
            return new StringType();
        }
        if (javaType.contains("Double")) {
            return new FloatType();
        }
        if (javaType.contains("Date")) {
            return new DateType();
        }
        if (javaType.contains("Long")) {
            return new LongType();
        }
        if (javaType.contains("Integer")) {
            return new IntegerType();
        }
        throw new UnsupportedVariableType(javaType, id);
    }

}
