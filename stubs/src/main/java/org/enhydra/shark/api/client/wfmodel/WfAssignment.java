// Stand-in for the Shark workflow engine's WfAssignment (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the Shark workflow engine's WfAssignment. The assignment of an activity to a resource (user) */
public interface WfAssignment {
    WfActivity activity() throws BaseException;
    WfActivity activity(SharkTransaction t) throws BaseException;
    WfResource assignee() throws BaseException;
    WfResource assignee(SharkTransaction t) throws BaseException;
    void set_assignee(WfResource resource) throws BaseException, InvalidResource;
    void set_assignee(SharkTransaction t, WfResource resource) throws BaseException, InvalidResource;
    boolean get_accepted_status() throws BaseException;
    boolean get_accepted_status(SharkTransaction t) throws BaseException;
    void set_accepted_status(boolean accepted) throws BaseException, InvalidResource;
    void set_accepted_status(SharkTransaction t, boolean accepted) throws BaseException, InvalidResource;
}
