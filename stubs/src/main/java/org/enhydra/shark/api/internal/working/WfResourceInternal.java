// Stand-in for the Shark workflow engine's WfResourceInternal (the engine is served by no registry).
package org.enhydra.shark.api.internal.working;

import java.util.List;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfResource;

/** Stand-in for the Shark workflow engine's WfResourceInternal. */
public interface WfResourceInternal extends WfResource {
    String getUsername();
    WfAssignmentInternal getAssignment(SharkTransaction t, String procId, String actId) throws BaseException;
    List getAssignments(SharkTransaction t) throws BaseException;
}
