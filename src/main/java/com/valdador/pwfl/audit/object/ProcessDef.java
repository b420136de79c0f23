/*
 * Looks up the name of a process definition in the XPDL package manager, once, in the constructor.
 * If the lookup fails for any reason, the error is logged and the definition id itself becomes the
 * name.
 */
package com.valdador.pwfl.audit.object;

import com.talrarex.util.XpdlPackageManager;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ProcessDef {
    
    public final static Logger log = Logger.getLogger(ProcessDef.class);
    private String processDefId;
    private String processName;
    
    public ProcessDef(String processDefId) {
        this.processDefId = processDefId;
        setProcessName();
    }
    
    private void setProcessName() {
        try {
            org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
            // A missing package or process surfaces as a NullPointerException on this or the next
            // line and takes the fallback path.
            WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
            processName = wp.getName();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            processName = new String(processDefId);
        }
    }

    public String getProcessDefId() {
        return processDefId;
    }

    /**
     * Changing the id does not repeat the lookup; processName still reflects the id given to the
     * constructor.
     */
    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
    
}
