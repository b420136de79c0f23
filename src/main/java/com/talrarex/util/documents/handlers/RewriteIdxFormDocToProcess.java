/*
 * Copies a document's index values into the variables of a whole process and persists them. The
 * process context is read, and each index whose id appears in the action's mapping is written to
 * the variable the mapping names. The context is then set back on the process, and the variable
 * values are saved to the database through the process's package. CreateNewProcess runs it on a
 * freshly created process before starting it.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.IndexData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class RewriteIdxFormDocToProcess implements DocumentEventHandler {

    String processId;
    /**
     * Maps an index id, as a string, to the name of the process variable it fills.
     */
    HashMap<String, String> idxs;

    public RewriteIdxFormDocToProcess(String procId, DocumentClassAction at) {
        this.processId = procId;
        this.idxs = CoreTools.getReverseMappingForAction(at.getValue2());
    }

    private static Logger log = Logger
            .getLogger(RewriteIdxFormDocToProcess.class);

    @Override
    public void handleEvent(WfActivityTransaction st, DocumentEvent de)
            throws BaseException, Exception {
        log.debug("Rozpoczynam przepisywanie indeksów z dokumentu do procesu: "
                + de);
        WfProcess wfProcess = SharkFunctions.getWfProcess(st, processId);
        HashMap<String, Object> processContext = (HashMap<String, Object>) SharkFunctions
                .GetProcessContext(st, wfProcess);

        List<IndexData> documentContext = de.getDocument().getAlIndecies();
        for (IndexData indexData : documentContext) {
            log.debug("ID: " + indexData.getId() + " VALUE: "
                    + indexData.getValue());
            if (idxs.containsKey(String.valueOf(indexData.getId()))) {
                updateContext(processContext, indexData);
            }
        }
        // The context is set back on the process first, then saved to the database; the package
        // for that save is looked up from the process itself.
        SharkFunctions.SetProcessContext(st, wfProcess, processContext);
        org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
                .getPackageByWfProcess(st, wfProcess);

        CoreTools.SaveVariableValuesToDB(st, pack, wfProcess, null);

        log.debug("Zako\u0144czono");

    }

    /**
     * Metoda wykonuje update contextu (zmiennej), aby jego wartość wskazywała na wartość
     * indeksu dokumentu. Pusta wartość indeksu zapisywana jest jako pusty ciąg znaków.
     *
     * @param processContext kontekst (zestaw zmiennych) procesu
     * @param indexData definicja indeksu, który ma zostać wykorzystany do ustalenia nowej wartości.
     */
    public void updateContext(HashMap<String, Object> processContext, IndexData indexData) {
        String variableValue = indexData.getValue();
        String variableName = this.idxs.get(String.valueOf(indexData.getId()));

        // A null index value also ends up as "" here, because StringUtils.isEmpty is true for null
        // as well as for the empty string.
        if (StringUtils.isEmpty(variableValue)) {
            variableValue = "";
        }

        CoreTools.putContextValue(processContext, variableName, variableValue);
    }
}
