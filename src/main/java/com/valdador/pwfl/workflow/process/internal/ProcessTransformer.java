package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessIndex;

import java.util.List;

import org.hibernate.transform.BasicTransformerAdapter;

/**
 * Turns a row of the process finder's query by indexes (the process's row of the engine's table,
 * the index table's keys and one column per index) into the process, holding the values of the
 * process type's indexes.
 */
public class ProcessTransformer extends BasicTransformerAdapter {

	private static final long serialVersionUID = 1L;

	private final List<ProcessIndex> indexes;
	private final String processDefId;

	public ProcessTransformer(List<ProcessIndex> indexes, String processDefId) {
		this.indexes = indexes;
		this.processDefId = processDefId;
	}

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		ProcessEntity process = null;
		for (Object value : tuple) {
			if (value instanceof ProcessEntity) {
				process = (ProcessEntity) value;
			}
		}
		if (process == null) {
			throw new IllegalStateException("No process in the row of the index table of " + processDefId);
		}
		for (ProcessIndex index : indexes) {
			for (int i = 0; i < aliases.length; i++) {
				if (index.getId().equalsIgnoreCase(aliases[i])) {
					process.setIndexValue(index.getId(), tuple[i]);
				}
			}
		}
		return process;
	}
}
