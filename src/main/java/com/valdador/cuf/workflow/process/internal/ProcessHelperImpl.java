/*
 * Looks up a workflow process definition id by its display name. It scans every process the shared
 * XpdlPackageManager knows about and returns the id of the first one whose name matches exactly.
 */
package com.valdador.cuf.workflow.process.internal;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.cuf.workflow.process.ProcessHelper;

import java.util.List;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProcessHelperImpl implements ProcessHelper {

    private static final Logger log = LoggerFactory.getLogger(ProcessHelperImpl.class);

    @Override
    public String getProcessDefIdByName(String processName) {
        List<WorkflowProcess> processes = XpdlPackageManager.getInstance().getAllWorkflowProcesses();
        for(WorkflowProcess wp : processes) {
            if(wp.getName().equals(processName)) {
                return wp.getId();
            }
        }
        // No match is not an error: it is logged at info level and the caller gets null.
        log.info("Nie znaleziono procesu o nazwie: {}", processName);
        return null;
    }

}
