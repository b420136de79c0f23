/*
 * Reacts to a document event by creating a new workflow process from the process definition set in
 * the action, then running the index-copy handler on it. It attaches the document unless the event
 * is a deletion from the archive, and starts the process last. Every step runs in the caller's
 * transaction.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.archive.DocumentClassAction;

import java.util.HashMap;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

public class CreateNewProcess implements DocumentEventHandler {

	String processDefId;
	HashMap<String, String> idxs;
	DocumentClassAction at = new DocumentClassAction();
	
	public CreateNewProcess(DocumentClassAction actionTable) {
		this.processDefId = actionTable.getValue();
		this.idxs = CoreTools.getReverseMappingForAction(actionTable.getValue2());
		this.at=actionTable;
	}
	
	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de)
			throws BaseException, Exception {
		// The package id is looked up from the process definition id because creating a process
		// needs both.
		String packId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefId);
		WfProcess wfProcess = this.createNewProcess(st, packId, this.processDefId);
			
		
		RewriteIdxFormDocToProcess RIToProcess = new RewriteIdxFormDocToProcess(wfProcess.key(st), this.at);
		RIToProcess.handleEvent(st, de);
		
		// A DELETE_DOCUMENT_FROM_ARCHIVE event still creates the process and copies indexes but
		// skips attaching the document; every other event type attaches it.
		switch ( de.getEventType() ) {
		case DELETE_DOCUMENT_FROM_ARCHIVE:
			break;
		default:
			AddDocToProcess adp = new AddDocToProcess(wfProcess.key(st));	
			adp.handleEvent(st, de, wfProcess);
		}
		
		// Starting comes last, so the process begins with the copied variables and the attached
		// document already in place.
		wfProcess.start(st);
	}
	
	/**
	 * Connects as the user named by the SchedulerToolAgent properties and creates the process. It
	 * fills its default variables and locale, then saves its variable values. The finally block
	 * disconnects even when a later step throws.
	 */
	public WfProcess createNewProcess(SharkTransaction st, String packageId, String procDefId) throws Exception {
		
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
		String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");
		SharkConnection sc=null;
        try {
			sc = Shark.getInstance().getSharkConnection();
			sc.connect(st,
				username,
    		    password,
        		"KlientTestowy", null);
			WfProcess wp = sc.createProcess(st, packageId, procDefId);
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackage(packageId);
			CoreTools.SetDefaultVariablesForCreateProcess(st, "SYSTEM", wp, procDefId, pack);
        	ProcessLocale.createProcessLocale(wp.key(st), wp.name(st), procDefId);            
        	CoreTools.SaveVariableValuesToDB(st, pack, wp, null);           
            return wp;
        } finally {
        	sc.disconnect(st);
        }    
	}
}
