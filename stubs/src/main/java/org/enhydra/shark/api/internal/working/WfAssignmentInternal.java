// Stand-in for the Shark workflow engine's WfAssignmentInternal (the engine is served by no registry).
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;

/** Stand-in for the Shark workflow engine's WfAssignmentInternal. */
public interface WfAssignmentInternal extends WfAssignment {
    String getResourceUsername();
    String getProcessId();
    String getActivityId();
    void delete(SharkTransaction t) throws BaseException;
}
