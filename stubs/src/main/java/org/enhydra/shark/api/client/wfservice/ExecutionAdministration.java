// Stand-in for the Shark workflow engine's ExecutionAdministration (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;

/** Stand-in for the Shark workflow engine's ExecutionAdministration. Administrative access to all processes, activities, assignments and resources */
public interface ExecutionAdministration {
    void connect(String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed;
    void connect(SharkTransaction t, String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed;
    void disconnect() throws BaseException, NotConnected;
    void disconnect(SharkTransaction t) throws BaseException, NotConnected;
    WfProcessMgr getProcessMgr(String name) throws BaseException, NotConnected;
    WfProcessMgr getProcessMgr(SharkTransaction t, String name) throws BaseException, NotConnected;
    WfProcess getProcess(String procId) throws BaseException, NotConnected;
    WfProcess getProcess(SharkTransaction t, String procId) throws BaseException, NotConnected;
    WfActivity getActivity(String procId, String actId) throws BaseException, NotConnected;
    WfActivity getActivity(SharkTransaction t, String procId, String actId) throws BaseException, NotConnected;
    WfAssignment getAssignment(String procId, String actId, String username) throws BaseException, NotConnected;
    WfAssignment getAssignment(SharkTransaction t, String procId, String actId, String username) throws BaseException, NotConnected;
    WfResource getResource(String username) throws BaseException, NotConnected;
    WfResource getResource(SharkTransaction t, String username) throws BaseException, NotConnected;
    WfProcess[] getProcesses(SharkTransaction t) throws BaseException, NotConnected;
    void deleteClosedProcess(String procId) throws BaseException, NotConnected;
    void deleteClosedProcess(SharkTransaction t, String procId) throws BaseException, NotConnected;
    void deleteClosedProcesses(SharkTransaction t, String mgrName) throws BaseException, NotConnected;
}
