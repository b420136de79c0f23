// Stand-in for the Shark workflow engine's WfRequester (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's WfRequester. Who requested a process: a user (WfResource-backed requester) or an activity that starts a sub-process */
public interface WfRequester {
}
