package com.valdador.pwfl.workflow.process;

/**
 * The states of a workflow process, as the Shark engine names them (WfProcess.state()) and keys
 * them in its processstates table.
 */
public enum ProcessState {

    RUNNING("open.running", 1000000L, "Uruchomiony"),
    NOT_STARTED("open.not_running.not_started", 1000002L, "Oczekujacy_na_uruchomienie"),
    SUSPENDED("open.not_running.suspended", 1000004L, "Zawieszony"),
    COMPLETED("closed.completed", 1000006L, "Zakonczony"),
    TERMINATED("closed.terminated", 1000008L, "Przerwany"),
    ABORTED("closed.aborted", 1000010L, "Anulowany");

    private final String sharkName;
    private final long objectId;
    /** The message key the search views show the state under. */
    private final String messageKey;

    private ProcessState(String sharkName, long objectId, String messageKey) {
        this.sharkName = sharkName;
        this.objectId = objectId;
        this.messageKey = messageKey;
    }

    public String getSharkName() {
        return sharkName;
    }

    public long getObjectId() {
        return objectId;
    }

    /**
     * @param state the engine's name of a state ("closed.completed"), the constant's name
     *            ("COMPLETED") or the message key a search view keeps ("Zakonczony")
     * @throws IllegalArgumentException for any other value
     */
    public static ProcessState getState(String state) {
        for (ProcessState s : values()) {
            if (s.sharkName.equals(state) || s.name().equals(state) || s.messageKey.equals(state)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown process state: " + state);
    }

    /**
     * @param objectId the key of a row of the engine's processstates table
     * @throws IllegalArgumentException for a key that is no process state
     */
    public static ProcessState getState(long objectId) {
        for (ProcessState s : values()) {
            if (s.objectId == objectId) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown process state key: " + objectId);
    }
}
