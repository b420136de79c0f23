/*
 * Holds one parsed check-acceptation definition: the ids of the check, accept and result
 * variables, plus the raw properties text they came from. XPDLServiceImpl fills it from an
 * activity's CHECK_ACCEPTATION extended attribute. The result id is the setVar value up to its
 * first colon, or null when setVar is absent.
 */
package com.valdador.cuf.xpdl.definition;

public class CheckAcceptation {

    private String checkVarId;
    private String acceptVarId;
    private String resultVarId;
    private String rawDefinition;

    public String getCheckVarId() {
        return checkVarId;
    }

    public void setCheckVarId(String checkVarId) {
        this.checkVarId = checkVarId;
    }

    public String getAcceptVarId() {
        return acceptVarId;
    }

    public void setAcceptVarId(String acceptVarId) {
        this.acceptVarId = acceptVarId;
    }

    public String getResultVarId() {
        return resultVarId;
    }

    public void setResultVarId(String resultVarId) {
        this.resultVarId = resultVarId;
    }

    public String getRawDefinition() {
        return rawDefinition;
    }

    public void setRawDefinition(String rawDefinition) {
        this.rawDefinition = rawDefinition;
    }

}
