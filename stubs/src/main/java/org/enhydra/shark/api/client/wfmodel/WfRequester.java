package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's WfRequester. Who requested a process: a user (WfResource-backed requester) or an activity that starts a sub-process */
public interface WfRequester {
}
