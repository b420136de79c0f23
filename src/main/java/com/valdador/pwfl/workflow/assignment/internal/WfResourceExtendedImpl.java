package com.valdador.pwfl.workflow.assignment.internal;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.WfResourceInternal;

/**
 * A resource (user) of the workflow engine that the program makes for a user who has none yet:
 * making one registers the user with the engine in the given transaction, so that activities can
 * be assigned to the user.
 */
public class WfResourceExtendedImpl {

    private final WfResourceInternal resource;

    public WfResourceExtendedImpl(SharkTransaction transaction, String resourceKey) throws BaseException {
        this.resource = SharkEngineManager.getInstance().getObjectFactory().createResource(transaction, resourceKey);
    }

    public WfResourceInternal getResource() {
        return resource;
    }
}
