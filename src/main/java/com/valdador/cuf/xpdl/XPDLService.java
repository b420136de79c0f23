/*
 * Reads definitions from XPDL workflow packages: the check-acceptation rules attached to an
 * activity, and the data fields of a process as form variables. One overload accepts a Shark
 * transaction the caller already holds.
 */
package com.valdador.cuf.xpdl;

import com.valdador.cuf.xpdl.definition.CheckAcceptation;
import com.valdador.cuf.xpdl.definition.FormVariable;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

public interface XPDLService {

    List<CheckAcceptation> getCheckAcceptationDefinitions(String processId, String activityId);

    List<CheckAcceptation> getCheckAcceptationDefinitions(SharkTransaction st, String processId, String activityId);

    List<FormVariable> getFormVariables(String processId);

    List<FormVariable> getFormVariables(String packageId, String processDefId);

}
