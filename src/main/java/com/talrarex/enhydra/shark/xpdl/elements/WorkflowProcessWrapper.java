package com.talrarex.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ActivitySet;
import org.enhydra.shark.xpdl.elements.ActivitySets;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Klasa pomocnicza do obsługi WorkflowProcess. Zawiera metody do pobierania
 * wszystkich (normalnych lub w sekcji ActivitySets) aktywności z procesu.
 */
public class WorkflowProcessWrapper {

    private Activities activities;
    private final WorkflowProcess workflowProcess;

    public WorkflowProcessWrapper(WorkflowProcess workflowProcess) {
        this.workflowProcess = workflowProcess;
    }

    /**
     * Zwraca aktywności zdefiniowane bezpośrednio w procesie, a po nich
     * aktywności z sekcji ActivitySets.
     *
     */
    public Activities getActivities() {
        // The list is built on first call and cached, so activities added to the process
        // afterwards are not seen.
        if (this.activities == null) {
            // Activity-set entries are added to this clone. Direct activities come first, then
            // each set's activities in set order.
            this.activities = (Activities) workflowProcess.getActivities().clone();

            ActivitySets activitySets = workflowProcess.getActivitySets();
            for (int i = 0; i < activitySets.size(); i++) {
                ActivitySet activitySet = (ActivitySet) activitySets.get(i);
                Activities activities = activitySet.getActivities();
                for (int j = 0; j < activities.size(); j++) {
                    this.activities.add(activities.get(j));
                }
            }
        }
        return this.activities;
    }

    /**
     * Looks up both direct activities and those inside activity sets.
     */
    public Activity getActivity(String activityDefId) {
        return getActivities().getActivity(activityDefId);
    }

    /**
     * Zwraca oryginalny obiekt przekazany do konstruktora.
     */
    public WorkflowProcess getWorkflowProcess() {
        return workflowProcess;
    }

}
