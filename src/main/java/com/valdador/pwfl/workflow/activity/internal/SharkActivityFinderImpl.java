/*
 * Reads activities straight from the Shark engine inside the current Shark transaction. Single
 * activities come from the ActivityService bean named sharkActivityService. Process-wide lookups
 * walk the process's step iterator, calling how_many once and get_next_object that many times, and
 * convert each WfActivity with SharkWrapperUtils. findNextActivities builds on both, comparing
 * engine creation times with that of a given activity.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.shark.SharkWrapperUtils;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sharkActivityFinder")
public class SharkActivityFinderImpl extends ActivityFinderImpl implements ActivityFinder {

    @Autowired
    private SharkTransactionManager sharkTxManager;

    @Resource(name = "sharkActivityService")
    private ActivityService as;

    @Override
    @SharkTransactional
    public Activity getActivity(String processId, String activityId, String... joins) {
        return as.getActivity(processId, activityId, joins);
    }

    /**
     * Keeps activities whose engine state string maps to an open ActivityState. Any failure,
     * including the ServiceException from getWfProcess, is wrapped in a new ServiceException.
     */
    @Override
    @SharkTransactional
    public List<Activity> findOpenedActivities(String processId) {
        try {
            SharkTransaction st = sharkTxManager.getSharkTransaction();
            WfProcess proc = getWfProcess(st, processId);
            WfActivityIterator iter = proc.get_iterator_step(st);
            int count = iter.how_many(st);
            List<Activity> acts = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                WfActivity act = iter.get_next_object(st);
                String state = act.state(st);
                if (ActivityState.isOpen(ActivityState.getState(state))) {
                    acts.add(SharkWrapperUtils.convertActivity(act, st));
                }
            }
            return acts;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Turns any exception of the engine lookup into ServiceException.
     */
    private WfProcess getWfProcess(SharkTransaction st, String processId) {
        try {
            return SharkFunctions.getWfProcess(st, processId);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * An activity that is still open has no successors yet, so the result is empty. Otherwise
     * every activity of the process created strictly after it is returned, whether or not it
     * follows it in the flow. With prev created at 10:00:00, an activity created at 10:00:05 is
     * included, and one created at the same instant is not.
     */
    @Override
    @SharkTransactional
    public List<Activity> findNextActivities(String processId, String activityId) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        Activity prev = getActivity(processId, activityId);
        if (prev.isOpen())
            return new ArrayList<>();
        List<WfActivity> wfActs = getActivitiesFromProcess(processId);

        List<Activity> acts = new ArrayList<>();
        for (WfActivity wfActivity : wfActs) {
            if (isCreatedAfter(prev, wfActivity)) {
                acts.add(SharkWrapperUtils.convertActivity(wfActivity, st));
            }
        }
        return acts;
    }

    /**
     * The process id and activity id are read from the engine object itself to look up its
     * creation time. Only BaseException is wrapped; other exceptions pass through.
     */
    private boolean isCreatedAfter(Activity prev, WfActivity wfActivity) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        try {
            String processId = wfActivity.container(st).key(st);
            String activityId = wfActivity.key(st);

            Date created = SharkWrapperUtils.getActivityCreatedTime(st, processId, activityId);
            if (!created.after(prev.getCreatedTime()))
                return false;
        } catch (BaseException e) {
            throw new ServiceException(e);
        }

        return true;
    }

    /**
     * Collects every activity of the process without filtering by state; failures come out as
     * ServiceException.
     */
    private List<WfActivity> getActivitiesFromProcess(String processId) {
        try {
            SharkTransaction st = sharkTxManager.getSharkTransaction();
            WfProcess proc = getWfProcess(st, processId);
            WfActivityIterator iter = proc.get_iterator_step(st);
            int count = iter.how_many(st);
            List<WfActivity> acts = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                WfActivity act = iter.get_next_object(st);
                acts.add(act);
            }
            return acts;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Converts every activity of the process, open or not, in iterator order.
     */
    @Override
    @SharkTransactional
    public List<Activity> findByProcessId(String processId, String... joins) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        List<WfActivity> wfActs = getActivitiesFromProcess(processId);

        List<Activity> acts = new ArrayList<>();
        for (WfActivity wfActivity : wfActs) {
            acts.add(SharkWrapperUtils.convertActivity(wfActivity, st));
        }
        return acts;
    }


}
