/*
 * Creates and starts a Shark workflow process from a ProcessBuilderDefinition and returns a
 * ProcessEntity describing it. build runs all steps in one Shark transaction taken from
 * SharkTransactionManager. It validates the definition, connects as the creator and creates the
 * process, then applies default and then caller-supplied variables. Next it starts the process,
 * writes variable values to the database and registers locale entries. Any exception is logged and
 * rethrown unchanged.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.AlreadyRunning;
import org.enhydra.shark.api.client.wfmodel.CannotStart;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("processBuilder")
public class ProcessBuilderImpl implements com.valdador.pwfl.workflow.process.ProcessBuilder {

    @Autowired
    private SharkTransactionManager sharkTxManager;

    private static Logger log = Logger.getLogger(ProcessBuilderImpl.class);

    /**
     * Read from the Shark engine properties on each call and used as the engine name when
     * connecting.
     */
    private String getEngineName() {
        return Shark.getInstance().getProperties().getProperty("enginename");
    }

    private WfProcess create(SharkTransaction st, ProcessBuilderDefinition pbd) throws BaseException, ConnectFailed,
            NotConnected, NotEnabled {
        // Connects with the creator's credentials from the definition; the connection is held only
        // around the createProcess call.
        SharkConnection sc = Shark.getInstance().getSharkConnection();
        sc.connect(st, pbd.getCreator(), pbd.getCreatorPassword(), getEngineName(), null);

        WfProcess wfProcess;
        try {
            wfProcess = sc.createProcess(st, pbd.getPackageId(), pbd.getProcessDefId());
        } finally {
            sc.disconnect(st);
        }
        return wfProcess;
    }

    private void setDefaultVariables(SharkTransaction st, ProcessBuilderDefinition pbd, WfProcess wfProcess)
            throws BaseException {
        // Resolves the XPDL package the process came from and hands it, with the creator and
        // definition id, to CoreTools.
        org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
                .getPackageByWfProcess(st, wfProcess);

        CoreTools.SetDefaultVariablesForCreateProcess(st, pbd.getCreator(), wfProcess, pbd.getProcessDefId(), pack);
    }

    private void setCustomVariables(SharkTransaction st, ProcessBuilderDefinition pbd, WfProcess wfProcess)
            throws BaseException, InvalidData, UpdateNotAllowed {
        // Skipped when no variables are given, so a null or empty map leaves the context
        // untouched; otherwise supplied keys replace values already there, e.g. {amount=5} over
        // {amount=0, x=1} gives {amount=5, x=1}.
        if (pbd.getVariables() != null && !pbd.getVariables().isEmpty()) {
            // The whole context is read, merged and written back in one set_process_context call.
            Map<String, Object> processContextMap = wfProcess.process_context(st);
            processContextMap.putAll(pbd.getVariables());
            wfProcess.set_process_context(st, processContextMap);
        }
    }

    private void start(SharkTransaction st, WfProcess wfProcess) throws BaseException, CannotStart, AlreadyRunning {
        wfProcess.start(st);
    }

    private void saveVariables(SharkTransaction st, WfProcess wfProcess) throws Exception {
        org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
                .getPackageByWfProcess(st, wfProcess);

        // Persists the process variable values through CoreTools, using the same package lookup as
        // setDefaultVariables.
        CoreTools.SaveVariableValuesToDB(st, pack, wfProcess, null);
    }

    private com.valdador.pwfl.workflow.process.ProcessEntity createTranslations(SharkTransaction st,
            ProcessBuilderDefinition pbd, WfProcess wfProcess) throws BaseException {
        // Filled from the engine's process key, name and description and returned to the caller.
        com.valdador.pwfl.workflow.process.ProcessEntity p = new com.valdador.pwfl.workflow.process.ProcessEntity();
        p.setProcessId(wfProcess.key(st));
        p.setRawName(wfProcess.name(st));
        p.setDescription(wfProcess.description(st));
        // Registers locale entries for the process and its subflows under the process key and raw
        // name.
        ProcessLocale.createProcessLocaleWithSubFlow(st, p.getProcessId(), p.getRawName(), pbd.getProcessDefId());
        return p;
    }

    @SharkTransactional
    @Override
    public com.valdador.pwfl.workflow.process.ProcessEntity build(ProcessBuilderDefinition pbd) throws Exception {
        try {
            // Every step below receives this same transaction, so they all run inside it.
            SharkTransaction st = sharkTxManager.getSharkTransaction();

            // Validation comes before any engine call, so a bad definition creates nothing in the
            // engine.
            validate(pbd);

            WfProcess wfProcess = create(st, pbd);
            setDefaultVariables(st, pbd, wfProcess);
            setCustomVariables(st, pbd, wfProcess);
            start(st, wfProcess);
            saveVariables(st, wfProcess);
            return createTranslations(st, pbd, wfProcess);
        } catch (Exception e) {
            // Rethrown as is, so callers still see the original exception type.
            log.error(e, e);
            throw e;
        }

    }

    /**
     * Only the definition itself and its process definition id are checked; other fields go to the
     * engine as given.
     */
    private void validate(ProcessBuilderDefinition pbd) {
        if (pbd == null) {
            throw new IllegalArgumentException("Nie podano definicji procesu");
        }
        if (StringUtils.isBlank(pbd.getProcessDefId())) {
            throw new IllegalArgumentException("Nie podano id definicji procesu");
        }
    }

}
