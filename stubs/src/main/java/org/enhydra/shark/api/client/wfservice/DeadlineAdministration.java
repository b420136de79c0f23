// Stand-in for the Shark workflow engine's DeadlineAdministration (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

import org.enhydra.shark.api.common.DeadlineInfo;

/** Stand-in for the Shark workflow engine's DeadlineAdministration. Deadlines of open activities (from the XPDL Deadline elements) */
public interface DeadlineAdministration {
    void checkDeadlines() throws BaseException;
    void checkDeadlines(SharkTransaction t) throws BaseException;
    DeadlineInfo[] getDeadlineInfo(String procId, String actId) throws BaseException;
    DeadlineInfo[] getDeadlineInfo(SharkTransaction t, String procId, String actId) throws BaseException;
}
