package com.valdador.pwfl.workflow.activity;

/**
 * The states of a workflow activity, as the Shark engine names them (WfActivity.state()) and keys
 * them in its activitystates table.
 */
public enum ActivityState {

    RUNNING("open.running", 1000001L),
    NOT_STARTED("open.not_running.not_started", 1000003L),
    SUSPENDED("open.not_running.suspended", 1000005L),
    COMPLETED("closed.completed", 1000007L),
    TERMINATED("closed.terminated", 1000009L),
    ABORTED("closed.aborted", 1000011L);

    private final String sharkName;
    private final long objectId;

    private ActivityState(String sharkName, long objectId) {
        this.sharkName = sharkName;
        this.objectId = objectId;
    }

    /**
     * @return the engine's name of the state, e.g. "open.running"
     */
    public String getSharkName() {
        return sharkName;
    }

    /**
     * @return the key of the state's row in the engine's activitystates table
     */
    public long getObjectId() {
        return objectId;
    }

    /**
     * @param sharkName the engine's name of a state, e.g. "closed.completed"
     * @return its state
     * @throws IllegalArgumentException for a name the engine does not use
     */
    public static ActivityState getState(String sharkName) {
        for (ActivityState state : values()) {
            if (state.sharkName.equals(sharkName)) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown activity state: " + sharkName);
    }

    /**
     * @param objectId the key of a row of the engine's activitystates table
     * @return its state
     * @throws IllegalArgumentException for a key that is no activity state
     */
    public static ActivityState getState(long objectId) {
        for (ActivityState state : values()) {
            if (state.objectId == objectId) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown activity state key: " + objectId);
    }

    /**
     * @return whether the state is an open one (running, not started or suspended); false for null
     */
    public static boolean isOpen(ActivityState state) {
        return state != null && state.sharkName.startsWith("open");
    }
}
