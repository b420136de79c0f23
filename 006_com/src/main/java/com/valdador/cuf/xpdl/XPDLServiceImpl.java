/*
 * Reads workflow definitions from Shark XPDL packages to supply two kinds of data:
 * acceptance-check definitions kept as CHECK_ACCEPTATION extended attributes of an activity, and
 * the typed form variables declared as data fields of a process. Runtime process and activity ids
 * are turned into definition ids through Shark's admin interface, and the package comes from
 * XpdlPackageManager. The code then walks the XPDL elements down to the activity or process. Each
 * attribute value is parsed as Properties text into a CheckAcceptation, and each data field is
 * mapped by its Java type name to a VariableType.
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
     * Name of the activity extended attributes that hold check definitions; getExtendedAttributes
     * reads only attributes with this name.
     */
    private final String CHECK_ACCEPTATION = "CHECK_ACCEPTATION";
    /**
     * Property keys inside one attribute value. For example, the value "acceptVar=a",
     * "checkVar=c", "setVar=r:x" on three lines gives accept id a, check id c and result id r.
     */
    private final String ACCEPT_VAR_KEY = "acceptVar";
    private final String CHECK_VAR_KEY = "checkVar";
    private final String SET_VAR_KEY = "setVar";

    private final static Logger log = Logger.getLogger(XPDLServiceImpl.class);

    @Autowired
    private SharkTransactionManager stm;

    @Override
    @SharkTransactional
    public List<CheckAcceptation> getCheckAcceptationDefinitions(String processId, String activityId) {
        // Delegates to the overload below, passing the transaction currently held by the injected
        // SharkTransactionManager.
        return getCheckAcceptationDefinitions(stm.getSharkTransaction(), processId, activityId);
    }

    @Override
    public List<CheckAcceptation> getCheckAcceptationDefinitions(SharkTransaction st, String processId, String activityId) {
        // Any exception on this path is rethrown wrapped in a RuntimeException, including the
        // IllegalArgumentException for an unknown process.
        try {
            Package pack = getPackage(st, processId);
            // Runtime ids are converted to definition ids because the package's processes and
            // activities are looked up by definition id.
            String processDefId = getProcessDefId(st, processId);
            String activityDefId = getActivityDefId(st, processId, activityId);
            log.debug("Pack: " + pack.getId() + " processDefId: " + processDefId + " activityDefId: " + activityDefId);
            Activity act = getActivity(pack, processDefId, activityDefId);
            ExtendedAttributes eas = act.getExtendedAttributes();
            // Yields the raw value of each matching attribute, in the order the element list
            // returns them.
            List<String> extendedAttributes = getExtendedAttributes(eas, CHECK_ACCEPTATION);
            List<CheckAcceptation> defs = buildDefinitions(extendedAttributes);
            return defs;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String getActivityDefId(SharkTransaction st, String processId, String activityId) throws BaseException {
        return Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(st, processId, activityId);
    }

    private String getProcessDefId(SharkTransaction st, String processId) throws BaseException {
        return Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(st, processId);
    }

    private Package getPackage(SharkTransaction st, String processId) throws BaseException, ConnectFailed, NotConnected {
        return XpdlPackageManager.getInstance().getPackageByProcessId(st, processId);
    }

    /**
     * Builds one definition per attribute value, in the same order, so no attributes gives an
     * empty list.
     */
    private List<CheckAcceptation> buildDefinitions(List<String> extendedAttributes) {
        List<CheckAcceptation> defs = new ArrayList<>();

        for (String attr : extendedAttributes) {
            defs.add(buildDefinition(attr));
        }

        return defs;
    }

    /**
     * A key missing from the text leaves that id null, and the unparsed text is kept as the raw
     * definition.
     */
    private CheckAcceptation buildDefinition(String attr) {
        Properties props = readProperties(attr);

        CheckAcceptation ca = new CheckAcceptation();
        ca.setAcceptVarId(props.getProperty(ACCEPT_VAR_KEY));
        ca.setCheckVarId(props.getProperty(CHECK_VAR_KEY));
        // The setVar value may carry a suffix after ':', and only the part before it is kept as
        // the result id.
        String resultVar = readResultVar(props.getProperty(SET_VAR_KEY));
        ca.setResultVarId(resultVar);
        ca.setRawDefinition(attr);

        return ca;
    }

    // The result variable id is the part before the first ':'
    private String readResultVar(String value) {
        // Trailing empty parts are dropped by split. So "r:x" gives "r", "r" gives "r", "" gives
        // "", and "::" gives an empty array, which returns null. A null value returns null.
        if (value == null) {
            return null;
        }
        String[] split = value.split(":");
        if (split.length == 0) {
            return null;
        }
        return split[0];
    }

    /**
     * In Properties text the first '=' or ':' on a line splits key from value, so "setVar=r:x"
     * keeps "r:x" whole for readResultVar. Any IOException is wrapped with the attribute text in
     * its message.
     */
    private Properties readProperties(String attr) {
        Properties props = new Properties();
        try {
            props.load(new StringReader(attr));
            return props;
        } catch (IOException e) {
            throw new RuntimeException("Błąd ładowania: " + attr, e);
        }
    }

    /**
     * The name searched for is always CHECK_ACCEPTATION. A null element list gives an empty list,
     * and entries that are not ExtendedAttribute are logged and skipped.
     */
    private List<String> getExtendedAttributes(ExtendedAttributes eas, String type) {
        ArrayList<?> elements = eas.getElementsForName(CHECK_ACCEPTATION);
        List<String> list = new ArrayList<>();

        if (elements == null) {
            return list;
        }

        for (Object el : elements) {
            if (el instanceof ExtendedAttribute) {
                ExtendedAttribute ea = (ExtendedAttribute) el;
                list.add(ea.getVValue());
            } else {
                log.warn("Znalezion nieznany element: " + el);
            }
        }

        return list;
    }

    /**
     * A process id absent from the package throws IllegalArgumentException naming both ids. The
     * activity comes straight from the process, with no check of its own.
     */
    private Activity getActivity(Package pack, String processDefId, String activityDefId) {
        WorkflowProcess wp = getWorkflowProcess(pack, processDefId);
        if (wp == null) {
            throw new IllegalArgumentException("Nie znaleziono procesu z pakietu: " + pack.getId() + " o processDefId: " + processDefId);
        }
        return wp.getActivity(activityDefId);
    }

    private WorkflowProcess getWorkflowProcess(Package pack, String processDefId) {
        return pack.getWorkflowProcess(processDefId);
    }

    @Override
    @SharkTransactional
    public List<FormVariable> getFormVariables(String packageId, String processDefId) {
        // Both arguments are definition-level ids, so no runtime lookup and no transaction from
        // stm is used here.
        Package pack = XpdlPackageManager.getInstance().getPackage(packageId);
        WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
        DataFields dataFields = wp.getDataFields();
        List<FormVariable> vars = buildVars(dataFields);

        return vars;
    }

    @Override
    @SharkTransactional
    public List<FormVariable> getFormVariables(String processId) {
        try {
            // Both lookups use the transaction from stm, and any failure is rethrown as a
            // RuntimeException.
            Package pack = getPackage(stm.getSharkTransaction(), processId);
            String processDefId = getProcessDefId(stm.getSharkTransaction(), processId);
            WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
            DataFields dataFields = wp.getDataFields();
            List<FormVariable> vars = buildVars(dataFields);
            return vars;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private List<FormVariable> buildVars(DataFields dataFields) {
        List<FormVariable> vars = new ArrayList<>();

        // Fields are read by index in declaration order, and each element is cast to DataField.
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
        // The Java type name of the field's declared data type decides the VariableType chosen
        // below.
        String javaType = df.getDataType().getJavaType();

        VariableType vt = convertType(javaType, id);
        FormVariable fv = new FormVariable(id, name, vt);

        return fv;
    }

    /**
     * Matching is by substring, and the first test that hits wins. For example, "java.lang.String"
     * gives StringType, "java.lang.Double" gives FloatType, "java.util.Date" gives DateType and
     * "java.lang.Long" gives LongType. A name with none of the five words, such as
     * "java.lang.Boolean", throws UnsupportedVariableType with the type name and field id.
     */
    private VariableType convertType(String javaType, String id) {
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
