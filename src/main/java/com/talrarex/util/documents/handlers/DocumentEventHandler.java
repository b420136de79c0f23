/*
 * Common contract for reacting to a document event inside the given activity transaction.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;

public interface DocumentEventHandler {
	
	void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception;
}
