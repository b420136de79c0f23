/*
 * Runs activity operations for a simulation against the Shark workflow engine, each inside a Shark
 * transaction, acting as the fixed user "admin". getOpenedActivities goes through
 * getActivitiesByState and streamActivitiesByState to turn a process's activities into the keys of
 * those whose state is open. claimActivity moves an unaccepted assignment to open.running and
 * checks acceptance, while acceptActivity hands the work to WfActivityManager. getActivityContext
 * instead runs under @SharkTransactional and reads the transaction from the manager. Failures are
 * wrapped in SimulationException, except in getActivityContext, which uses ServiceException.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.context.activity;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity related operations executed within a simulation.
 */
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SimulationActivityServiceImpl implements SimulationActivityService {

    static {
        // Runs once when the class is initialized, so the simulation check happens before any
        // instance can be created.
        SimulationUtils.assertIsInSimulation();
    }

    /**
     * Opens a Shark transaction around a lambda; every public operation except getActivityContext
     * goes through it.
     */
    private final TransactionWrapper transactionWrapper;
    private final SharkTransactionManager sharkTransactionManager;
    private final InternalProcessService internalProcessService;

    public List<String> getOpenedActivities(String processId) {
        return transactionWrapper.doInSharkTransaction(sharkTransaction -> {
            try {
                return getActivitiesByState(sharkTransaction, processId, ActivityState::isOpen);
            } catch (Exception e) {
                // Any exception, checked or not, is wrapped with the process id in the message.
                throw new SimulationException(String.format("Failed to get opened activities for processId [%s]", processId), e);
            }
        });
    }

    private List<String> getActivitiesByState(SharkTransaction sharkTransaction, String processId, Predicate<ActivityState> predicate) throws Exception {
        WfProcess wfProcess = SharkFunctions.getWfProcess(sharkTransaction, processId);
        // Sneaky.throwing lets the checked exception from key() pass through the lambda. Keys are
        // collected into a mutable ArrayList.
        return streamActivitiesByState(sharkTransaction, wfProcess, predicate)
                .map(wfActivity -> Sneaky.throwing(() -> wfActivity.key(sharkTransaction)))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public Stream<WfActivity> streamActivitiesByState(SharkTransaction sharkTransaction, WfProcess wfProcess, Predicate<ActivityState> predicate) throws Exception {
        // The filter is lazy and uses sharkTransaction, so callers must consume the returned
        // stream while that transaction is still open. Each state string is mapped to
        // ActivityState before the predicate is tested.
        return Arrays.stream(wfProcess.get_sequence_step(sharkTransaction, 0))
                .filter(wfActivity -> Sneaky.throwing(() -> { //Returns Boolean
                    String state = wfActivity.state(sharkTransaction);
                    ActivityState activityState = ActivityState.getState(state);
                    return predicate.test(activityState);
                }));
    }

    @Override
    public void claimActivity(String processId, String activityId) {
        transactionWrapper.doInSharkTransaction(sharkTransaction -> {
            try {
                // Fetches the assignment of this activity for "admin"; any failure here ends in
                // the SimulationException below.
                WfAssignment wfAssignment = internalProcessService.checkIfCanOpen(sharkTransaction, "admin", processId, activityId);
                WfActivity wfActivity = wfAssignment.activity(sharkTransaction);
                if (!wfAssignment.get_accepted_status(sharkTransaction)) {
                    String activityState = wfActivity.state(sharkTransaction);
                    // The comparison ignores case, so a state already reading "OPEN.RUNNING"
                    // causes no transition.
                    if (activityState.compareToIgnoreCase("open.running") != 0) {
                        wfActivity.change_state(sharkTransaction, "open.running");
                    }
                }
                // Acceptance is queried again instead of reusing the first result, so a change
                // caused by the state transition above is seen.
                if (wfAssignment.get_accepted_status(sharkTransaction)) {
                    ExecutionAdministration executionAdministration = SharkUtils.createExecutionAdministration("admin");
                    WfResource userResource = executionAdministration.getResource(sharkTransaction, "admin");
                    // re-fetch the current assignment of the user
                    WfAssignment activity = SharkFunctions.GetWfAssignment(sharkTransaction, executionAdministration,
                            processId, activityId, "admin");
                    // No current assignment for "admin" raises AlreadyAccepted; the catch below
                    // wraps it in SimulationException.
                    if (activity == null) {
                        throw new AlreadyAccepted();
                    }
                    // If admin's resource does not hold this work item, another user is taken to
                    // be accepting it.
                    if (!userResource.is_member_of_work_items(sharkTransaction, activity)) {
                        throw new AlreadyAcceptingByAnotherUser();
                    }
                }
            } catch (Exception e) {
                throw new SimulationException(String.format("Failed to claim activity [%s]", activityId), e);
            }
        });
    }

    public void acceptActivity(String processId, String activityId, String actionName) {
        transactionWrapper.doInSharkTransaction(sharkTransaction -> {
            try {
                WfActivityManager wfActivityManager = new WfActivityManager(activityId, processId, "admin", actionName);
                wfActivityManager.acceptActivitySequentially(sharkTransaction);
            } catch (Throwable e) {
                throw new SimulationException(String.format("Failed to accept activity [%s]", activityId), e);
            }
        });
    }

    @SharkTransactional
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        // Returned only on success, because the catch always throws.
        Map<String, Object> context = null;
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();
        try {

            WfActivity activity = SharkUtils.getExecutionAdministration()
                    .getActivity(st, processId, activityId);
            context = activity.process_context(st);
        } catch (Exception e) {
            // Failures become ServiceException, not SimulationException, with both the activity
            // and process ids in the message.
            throw new ServiceException("Nie udało się pobrać kontekstu mapy zadania ["+activityId+"] z procesu ["+processId+"] : ", e);
        }
        return context;
    }
}
