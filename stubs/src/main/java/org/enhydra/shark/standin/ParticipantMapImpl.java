// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.client.wfservice.ParticipantMap;

/**
 * Part of the Shark workflow engine stand-in: an XPDL participant mapped to a user or group. The
 * process definition id is null for a participant of the package level.
 */
public class ParticipantMapImpl implements ParticipantMap {

    private String packageId = "", processDefinitionId, participantId = "", username = "";
    private boolean groupUser;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId == null ? "" : packageId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId == null || processDefinitionId.isEmpty() ? null : processDefinitionId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId == null ? "" : participantId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username == null ? "" : username;
    }

    public boolean getIsGroupUser() {
        return groupUser;
    }

    public void setIsGroupUser(boolean groupUser) {
        this.groupUser = groupUser;
    }

    boolean sameAs(ParticipantMap m) {
        String pd = m.getProcessDefinitionId() == null || m.getProcessDefinitionId().isEmpty() ? null : m.getProcessDefinitionId();
        return packageId.equals(m.getPackageId()) && java.util.Objects.equals(processDefinitionId, pd)
                && participantId.equals(m.getParticipantId()) && username.equals(m.getUsername()) && groupUser == m.getIsGroupUser();
    }
}
