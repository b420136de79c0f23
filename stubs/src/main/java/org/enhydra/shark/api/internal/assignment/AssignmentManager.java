// Stand-in for the Shark workflow engine's AssignmentManager (the engine is served by no registry).
package org.enhydra.shark.api.internal.assignment;

import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Stand-in for the Shark workflow engine's AssignmentManager. The class the property AssignmentManagerClassName names chooses the users of each new manual activity */
public interface AssignmentManager {
    void configure(CallbackUtilities cus) throws RootException;

    /** Returns the user names to whom the activity is assigned. */
    List getAssignments(SharkTransaction t, String engineName, String procId, String actId, List userIds,
            List responsibleIds, String processRequesterId, PerformerData xpdlParticipant,
            List xpdlResponsibleParticipants) throws RootException;
}
