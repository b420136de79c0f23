// Stand-in for the Shark workflow engine's ObjectFactory (the engine is served by no registry).
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the Shark workflow engine's ObjectFactory. Makes engine objects: resources (users) and assignments */
public interface ObjectFactory {
    WfResourceInternal createResource(SharkTransaction t, String username) throws BaseException;
    WfAssignmentInternal createAssignment(SharkTransaction t, WfActivityInternal activity, WfResourceInternal resource) throws BaseException;
}
