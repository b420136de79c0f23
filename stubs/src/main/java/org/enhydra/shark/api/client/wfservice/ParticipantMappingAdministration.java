// Stand-in for the Shark workflow engine's ParticipantMappingAdministration (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the Shark workflow engine's ParticipantMappingAdministration. getAllParticipants lists the participants the XPDL declares (package level, and process level for a process), each as a map with no user */
public interface ParticipantMappingAdministration {
    ParticipantMap createParticipantMap();
    void addParticipantMapping(ParticipantMap map) throws BaseException;
    void addParticipantMapping(SharkTransaction t, ParticipantMap map) throws BaseException;
    void removeParticipantMapping(ParticipantMap map) throws BaseException;
    void removeParticipantMapping(SharkTransaction t, ParticipantMap map) throws BaseException;
    ParticipantMap[] getAllParticipantMappings() throws BaseException;
    ParticipantMap[] getParticipantMappings(String pkgId, String pDefId, String participantId) throws BaseException;
    ParticipantMap[] getAllParticipants() throws BaseException;
    ParticipantMap[] getAllParticipants(String pkgId) throws BaseException;
    ParticipantMap[] getAllParticipants(String pkgId, String pDefId) throws BaseException;
    String[] getAllGroupnames() throws BaseException;
    String[] getAllUsers() throws BaseException;
    String[] getAllUsers(String groupName) throws BaseException;
    String[] getUsernames(String pkgId, String pDefId, String participantId) throws BaseException;
}
