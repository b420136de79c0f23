// Stand-in for the Shark workflow engine's WfProcessMgr (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the Shark workflow engine's WfProcessMgr. The manager of one process definition of one package version; its name is packageId#version#processDefinitionId */
public interface WfProcessMgr {
    String name() throws BaseException;
    String name(SharkTransaction t) throws BaseException;
    String version() throws BaseException;
    String version(SharkTransaction t) throws BaseException;
    String description() throws BaseException;
    String description(SharkTransaction t) throws BaseException;
    String category() throws BaseException;
    String category(SharkTransaction t) throws BaseException;
    WfProcess create_process(WfRequester requester) throws BaseException;
    WfProcess create_process(SharkTransaction t, WfRequester requester) throws BaseException;
}
