// Stand-in for the Shark workflow engine's SharkConnection (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;

/** Stand-in for the Shark workflow engine's SharkConnection. A user session: the user it connects as requests the processes it creates */
public interface SharkConnection {
    void connect(String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed;
    void connect(SharkTransaction t, String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed;
    void disconnect() throws BaseException, NotConnected;
    void disconnect(SharkTransaction t) throws BaseException, NotConnected;
    WfResource getResourceObject() throws BaseException, NotConnected, org.enhydra.shark.api.client.wfmodel.NotEnabled;
    WfResource getResourceObject(SharkTransaction t) throws BaseException, NotConnected, org.enhydra.shark.api.client.wfmodel.NotEnabled;
    WfProcess createProcess(String pkgId, String pDefId) throws BaseException, NotConnected;
    WfProcess createProcess(SharkTransaction t, String pkgId, String pDefId) throws BaseException, NotConnected;
    WfAssignment[] getWorkList() throws BaseException, NotConnected;
    WfAssignment[] getWorkList(SharkTransaction t) throws BaseException, NotConnected;
}
