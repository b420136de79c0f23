// Stand-in for the Shark workflow engine's AdminMisc (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the Shark workflow engine's AdminMisc. Times, definition ids and extended attributes of process and activity instances */
public interface AdminMisc {
    long getProcessCreatedTime(String procId) throws BaseException;
    long getProcessCreatedTime(SharkTransaction t, String procId) throws BaseException;
    long getActivityCreatedTime(String procId, String actId) throws BaseException;
    long getActivityCreatedTime(SharkTransaction t, String procId, String actId) throws BaseException;
    String getProcessDefinitionId(String procId) throws BaseException;
    String getProcessDefinitionId(SharkTransaction t, String procId) throws BaseException;
    String getActivityDefinitionId(String procId, String actId) throws BaseException;
    String getActivityDefinitionId(SharkTransaction t, String procId, String actId) throws BaseException;
    String getProcessMgrProcDefId(String mgrName) throws BaseException;
    String getProcessMgrProcDefId(SharkTransaction t, String mgrName) throws BaseException;
    String getActivityResourceUsername(String procId, String actId) throws BaseException;
    String getActivityResourceUsername(SharkTransaction t, String procId, String actId) throws BaseException;
    String getProcessRequesterUsername(String procId) throws BaseException;
    String getProcessRequesterUsername(SharkTransaction t, String procId) throws BaseException;
    String getParticipantName(String pkgId, String pDefId, String participantId) throws BaseException;
    String getParticipantName(SharkTransaction t, String pkgId, String pDefId, String participantId) throws BaseException;
    String[][] getActivitiesExtendedAttributeNameValuePairs(String procId, String actId) throws BaseException;
    String[][] getActivitiesExtendedAttributeNameValuePairs(SharkTransaction t, String procId, String actId) throws BaseException;
    String[][] getProcessExtendedAttributeNameValuePairs(String procId) throws BaseException;
    String[][] getProcessExtendedAttributeNameValuePairs(SharkTransaction t, String procId) throws BaseException;
    long getProcessStartedTime(String procId) throws BaseException;
    long getProcessStartedTime(SharkTransaction t, String procId) throws BaseException;
    long getProcessFinishTime(String procId) throws BaseException;
    long getProcessFinishTime(SharkTransaction t, String procId) throws BaseException;
    long getActivityStartedTime(String procId, String actId) throws BaseException;
    long getActivityStartedTime(SharkTransaction t, String procId, String actId) throws BaseException;
    long getActivityFinishTime(String procId, String actId) throws BaseException;
    long getActivityFinishTime(SharkTransaction t, String procId, String actId) throws BaseException;
    String getActivitiesExtendedAttributeValue(String procId, String actId, String name) throws BaseException;
    String getActivitiesExtendedAttributeValue(SharkTransaction t, String procId, String actId, String name) throws BaseException;
}
