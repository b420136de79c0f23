// Stand-in for the Shark workflow engine's ParticipantMap (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the Shark workflow engine's ParticipantMap. Maps an XPDL participant to a user or a group */
public interface ParticipantMap {
    String getPackageId();
    void setPackageId(String packageId);
    String getProcessDefinitionId();
    void setProcessDefinitionId(String processDefinitionId);
    String getParticipantId();
    void setParticipantId(String participantId);
    String getUsername();
    void setUsername(String username);
    boolean getIsGroupUser();
    void setIsGroupUser(boolean groupUser);
}
