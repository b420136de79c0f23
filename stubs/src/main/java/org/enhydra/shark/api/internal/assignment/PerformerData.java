// Stand-in for the Shark workflow engine's PerformerData (the engine is served by no registry).
package org.enhydra.shark.api.internal.assignment;

/** Stand-in for the Shark workflow engine's PerformerData. The performer of an activity as the XPDL gives it */
public class PerformerData {
    public String pkgId;
    public String pDefId;
    /** The XPDL participant id, or an expression when the performer is no participant. */
    public String participantIdOrExpression;
    public boolean isExpression;

    public PerformerData() {
    }

    public PerformerData(String pkgId, String pDefId, String participantIdOrExpression, boolean isExpression) {
        this.pkgId = pkgId;
        this.pDefId = pDefId;
        this.participantIdOrExpression = participantIdOrExpression;
        this.isExpression = isExpression;
    }
}
