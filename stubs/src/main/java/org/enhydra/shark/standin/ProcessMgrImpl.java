// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/** Part of the Shark workflow engine stand-in: the manager of one process definition (name pkgId#version#procDefId). */
public class ProcessMgrImpl implements WfProcessMgr {

    final Engine engine;
    final String name;

    ProcessMgrImpl(Engine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String name(SharkTransaction t) {
        return name;
    }

    public String version() {
        return name.split("#")[1];
    }

    public String version(SharkTransaction t) {
        return version();
    }

    public String description() throws BaseException {
        return engine.definition(name).getProcessHeader().getDescription();
    }

    public String description(SharkTransaction t) throws BaseException {
        return description();
    }

    public String category() throws BaseException {
        return engine.definition(name).getPackage().getName();
    }

    public String category(SharkTransaction t) throws BaseException {
        return category();
    }

    public WfProcess create_process(WfRequester requester) throws BaseException {
        return create_process(null, requester);
    }

    public WfProcess create_process(SharkTransaction t, WfRequester requester) throws BaseException {
        WorkflowProcess wp = engine.definition(name);
        String user = requester instanceof ResourceImpl ? ((ResourceImpl) requester).username : null;
        ActivityImpl parent = requester instanceof ActivityImpl ? (ActivityImpl) requester : null;
        return engine.createProcess(t, wp, user, parent);
    }
}
