// Stand-in for the Shark workflow engine's DeadlineInfo (the engine is served by no registry).
package org.enhydra.shark.api.common;

/** Stand-in for the Shark workflow engine's DeadlineInfo. One deadline of an activity: when it falls due (timeLimit, ms), the exception it raises and whether it was raised (isExecuted) */
public class DeadlineInfo implements java.io.Serializable {
    public String procId;
    public String actId;
    public boolean isExecuted;
    public long timeLimit;
    public String exceptionName;
    public boolean isSynchronous;
    /** Which Deadline of the activity this is (0 for the first). */
    public int index;

    public DeadlineInfo() {
    }

    public DeadlineInfo(String procId, String actId, boolean isExecuted, long timeLimit, String exceptionName, boolean isSynchronous) {
        this.procId = procId;
        this.actId = actId;
        this.isExecuted = isExecuted;
        this.timeLimit = timeLimit;
        this.exceptionName = exceptionName;
        this.isSynchronous = isSynchronous;
    }
}
