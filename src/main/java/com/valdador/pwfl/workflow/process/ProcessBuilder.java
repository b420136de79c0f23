package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/**
 * Creates and starts a process through the workflow engine as the definition says.
 */
public interface ProcessBuilder {

	/**
	 * @return the new, started process (id, name, description)
	 * @throws Exception what the engine throws when the process cannot be made or started
	 */
	ProcessEntity build(ProcessBuilderDefinition definition) throws Exception;
}
