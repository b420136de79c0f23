package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.springframework.stereotype.Service;

/**
 * The process service that reads processes through the engine in the current Shark transaction
 * instead of from the database, so that it also sees a process the transaction has just made
 * and not yet committed (automatic activities, document templates).
 */
@Service("sharkProcessService")
public class SharkProcessServiceImpl extends ProcessServiceImpl {

    /**
     * @param joins not used: the process definition is always filled in
     */
    @Override
    @SharkTransactional
    public Process getProcess(String processId, String... joins) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        try {
            WfProcess wfProcess = SharkFunctions.getWfProcess(st, processId);
            if (wfProcess == null) {
                return null;
            }
            ProcessEntity process = new ProcessEntity();
            process.setProcessId(wfProcess.key(st));
            process.setRawName(wfProcess.name(st));
            process.setDescription(wfProcess.description(st));
            process.setProcessDefinition(getProcessDefinition(SharkFunctions.getProcessDefId(st, processId)));
            return process;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
