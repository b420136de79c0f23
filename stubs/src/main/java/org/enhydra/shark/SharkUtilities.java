// Stand-in for the Shark workflow engine's SharkUtilities (the engine is served by no registry).
package org.enhydra.shark;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;

/** Stand-in for the Shark workflow engine's SharkUtilities: process manager names and internal lookups. */
public final class SharkUtilities {

    private SharkUtilities() {
    }

    /** The package id of a process manager name (pkgId#version#procDefId). */
    public static String getProcessMgrPkgId(String mgrName) {
        return mgrName.split("#")[0];
    }

    /** The package version of a process manager name. */
    public static String getProcessMgrVersion(String mgrName) {
        String[] p = mgrName.split("#");
        return p.length > 1 ? p[1] : null;
    }

    /** The process definition id of a process manager name. */
    public static String getProcessMgrProcDefId(String mgrName) {
        String[] p = mgrName.split("#");
        return p.length > 2 ? p[2] : null;
    }

    public static WfActivityInternal getActivity(SharkTransaction t, String procId, String actId) throws BaseException {
        return Shark.getInstance().getEngine().requireActivity(procId, actId);
    }

    /** The user's assignment of the activity, or null. */
    public static WfAssignmentInternal getAssignment(SharkTransaction t, String procId, String actId, String username) throws BaseException {
        WfResourceInternal r = getResource(t, username);
        return r == null ? null : r.getAssignment(t, procId, actId);
    }

    /** The resource of the user, or null when the engine has none yet. */
    public static WfResourceInternal getResource(SharkTransaction t, String username) {
        return Shark.getInstance().getEngine().resource(username, false);
    }
}
