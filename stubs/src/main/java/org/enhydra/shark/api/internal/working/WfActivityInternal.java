// Stand-in for the Shark workflow engine's WfActivityInternal (the engine is served by no registry).
package org.enhydra.shark.api.internal.working;

import java.util.List;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;

/** Stand-in for the Shark workflow engine's WfActivityInternal. */
public interface WfActivityInternal extends WfActivity {
    String getProcessId();
    String getId();
    String getActivityDefinitionId();
    List getAssignmentResourceIds(SharkTransaction t) throws BaseException;
}
