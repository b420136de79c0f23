package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessBuilder;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessIndex;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.XPDLConstants;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The program's process service: processes and process definitions are read from the engine's
 * tables, variables are read and written through the engine, process types come from the loaded
 * XPDL packages.
 */
@Primary
@Service("processService")
public class ProcessServiceImpl implements ProcessService {

    private static final Logger log = LoggerFactory.getLogger(ProcessServiceImpl.class);

    /** The right to start processes of a type is this prefix followed by the process definition id. */
    static final String CREATE_RIGHT_PREFIX = "System.Workflow.Processes.create.";

    /** Extended attributes of a WorkflowProcess that say how the program shows its type. */
    static final String ABBREVIATION_ATTRIBUTE = "Abbreviation";
    static final String ICON_COLOR_ATTRIBUTE = "IconColor";

    /** The engine's state of an enabled process definition. */
    private static final int ENABLED = 0;

    @Autowired
    protected QueryExecutor qe;

    @Autowired
    protected SharkTransactionManager sharkTxManager;

    @Autowired
    private ProcessBuilder processBuilder;

    @Autowired
    private ActivityFinder activityFinder;

    @Override
    @Transactional
    public Process getProcess(String processId, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
        dc.add(Restrictions.eq("processId", processId));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return (Process) qe.findOne(dc);
    }

    @Override
    @SharkTransactional
    public Map<String, Object> getProcessContext(String processId) {
        try {
            return getWfProcess(processId).process_context(sharkTxManager.getSharkTransaction());
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Nie udało się pobrać kontekstu procesu " + processId, e);
        }
    }

    @Override
    @SharkTransactional
    public void setProcessContext(String processId, Map<String, Object> processContext) {
        try {
            getWfProcess(processId).set_process_context(sharkTxManager.getSharkTransaction(), processContext);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Nie udało się zapisać kontekstu procesu " + processId, e);
        }
    }

    /**
     * @throws ServiceException when the engine has no such process
     */
    protected WfProcess getWfProcess(String processId) throws Exception {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        WfProcess wfProcess = SharkFunctions.getWfProcess(st, processId);
        if (wfProcess == null) {
            throw new ServiceException("Nie znaleziono procesu: " + processId);
        }
        return wfProcess;
    }

    @Override
    @SharkTransactional
    public String createProcess(ProcessBuilderDefinition definition) {
        return build(definition).getProcessId();
    }

    @Override
    @SharkTransactional
    public CreateProcessResult createProcessWithResult(ProcessBuilderDefinition definition) {
        ProcessEntity process = build(definition);
        CreateProcessResult result = new CreateProcessResult();
        result.setProcessId(process.getProcessId());
        // The creator goes on to the first activity the process gave to the creator, if any.
        List<Activity> activities = activityFinder.findActivitiesAssignedToUserFromProcess(definition.getCreator(), process.getProcessId());
        if (!activities.isEmpty()) {
            result.setActivityId(activities.get(0).getActivityId());
        }
        return result;
    }

    private ProcessEntity build(ProcessBuilderDefinition definition) {
        try {
            return processBuilder.build(definition);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    @Transactional
    public ProcessDefinition getProcessDefinition(String processDefId) {
        List<ProcessDefinition> definitions = findDefinitions(processDefId);
        return definitions.isEmpty() ? null : definitions.get(0);
    }

    /** The loaded definitions with this id, the newest first. */
    @SuppressWarnings("unchecked")
    private List<ProcessDefinition> findDefinitions(String processDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessDefinition.class);
        dc.add(Restrictions.eq("processDefinitionId", processDefId));
        dc.addOrder(Order.desc("objectId"));
        return qe.findByCriteria(dc);
    }

    @Override
    @Transactional
    @SuppressWarnings("unchecked")
    public List<ProcessIndex> getProcessIndexes(String processDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessIndex.class);
        dc.add(Restrictions.eq("processDefId", processDefId));
        return qe.findByCriteria(dc);
    }

    @Override
    @Transactional
    public List<ProcessType> getAllProcessTypes(boolean onlyActive) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessDefinition.class);
        if (onlyActive) {
            dc.add(Restrictions.eq("state", ENABLED));
        }
        dc.addOrder(Order.desc("objectId"));
        @SuppressWarnings("unchecked")
        List<ProcessDefinition> definitions = qe.findByCriteria(dc);
        // One type per process definition id, taken from its newest loaded version.
        Map<String, ProcessType> types = new LinkedHashMap<String, ProcessType>();
        for (ProcessDefinition definition : definitions) {
            if (!types.containsKey(definition.getProcessDefinitionId())) {
                types.put(definition.getProcessDefinitionId(), toProcessType(definition));
            }
        }
        List<ProcessType> result = new ArrayList<ProcessType>(types.values());
        result.sort((a, b) -> StringUtils.compareIgnoreCase(a.getName(), b.getName()));
        return result;
    }

    @Override
    @Transactional
    public List<ProcessType> getProcessTypesForUser(String userName) {
        List<ProcessType> result = new ArrayList<ProcessType>();
        for (ProcessType type : getAllProcessTypes(true)) {
            if (canCreate(type.getProcessDefId(), userName)) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * A user may start processes of a type with a granted (zero or positive) create right.
     */
    protected boolean canCreate(String processDefId, String userName) {
        try {
            return Authorization.checkRight(CREATE_RIGHT_PREFIX + processDefId, userName, false, false) >= 0;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    @Transactional
    public List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds) {
        List<ProcessType> result = new ArrayList<ProcessType>();
        for (String processDefId : processDefIds) {
            ProcessDefinition definition = getProcessDefinition(processDefId);
            if (definition != null) {
                result.add(toProcessType(definition));
            }
        }
        return result;
    }

    /**
     * Name and description come from the XPDL process when its package is loaded, else from the
     * engine's row; the abbreviation is the process's Abbreviation attribute or the initials of
     * its name.
     */
    protected ProcessType toProcessType(ProcessDefinition definition) {
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(definition.getProcessDefinitionId(), definition.getPackageId());
        String name = definition.getName();
        String description = null;
        String abbreviation = null;
        String iconColor = null;
        if (wp != null) {
            if (StringUtils.isNotBlank(wp.getName())) {
                name = wp.getName();
            }
            description = wp.getProcessHeader() == null ? null : wp.getProcessHeader().getDescription();
            abbreviation = extendedAttribute(wp, ABBREVIATION_ATTRIBUTE);
            iconColor = extendedAttribute(wp, ICON_COLOR_ATTRIBUTE);
        }
        if (StringUtils.isBlank(abbreviation)) {
            abbreviation = abbreviate(name);
        }
        return new ProcessType(definition.getPackageId(), definition.getProcessDefinitionId(), name, description, abbreviation, iconColor);
    }

    private static String extendedAttribute(WorkflowProcess wp, String attributeName) {
        ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName(attributeName);
        return ea == null ? null : ea.getVValue();
    }

    /**
     * The upper-case initials of the first words of the name, at most three: "Obieg faktur
     * kosztowych" gives "OFK", a one-word name its first two letters.
     */
    static String abbreviate(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        String[] words = name.trim().split("[\\s_\\-]+");
        if (words.length == 1) {
            return StringUtils.left(words[0], 2).toUpperCase();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length && sb.length() < 3; i++) {
            if (!words[i].isEmpty()) {
                sb.append(Character.toUpperCase(words[i].charAt(0)));
            }
        }
        return sb.toString();
    }

    @Override
    @Transactional
    public List<ActivityType> getActivityTypes(String processDefId) {
        List<ActivityType> types = new ArrayList<ActivityType>();
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        if (wp == null) {
            return types;
        }
        for (Object element : wp.getActivities().toElements()) {
            org.enhydra.shark.xpdl.elements.Activity activity = (org.enhydra.shark.xpdl.elements.Activity) element;
            // Only manual activities are done by people; routes, tools and sub-flows are not.
            if (activity.getActivityType() == XPDLConstants.ACTIVITY_TYPE_NO) {
                types.add(new ActivityType(processDefId, activity.getId(), activity.getName(), activity.getDescription(),
                        activity.getPerformer()));
            }
        }
        return types;
    }

    @Override
    @Transactional
    public Map<String, List<ActivityType>> getRoleActivityMap(String processDefId) {
        Map<String, List<ActivityType>> map = new LinkedHashMap<String, List<ActivityType>>();
        for (WfParticipant participant : getParticipantsFromProcess(processDefId)) {
            map.put(participant.getId(), new ArrayList<ActivityType>());
        }
        for (ActivityType type : getActivityTypes(processDefId)) {
            List<ActivityType> list = map.get(type.getParticipantId());
            if (list == null) {
                list = new ArrayList<ActivityType>();
                map.put(type.getParticipantId(), list);
            }
            list.add(type);
        }
        return map;
    }

    /**
     * The participants of the process definition and of its package.
     */
    @Override
    public List<WfParticipant> getParticipantsFromProcess(String processDefId) {
        List<WfParticipant> participants = new ArrayList<WfParticipant>();
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        if (wp == null) {
            return participants;
        }
        List<Object> elements = new ArrayList<Object>(wp.getParticipants().toElements());
        elements.addAll(wp.getPackage().getParticipants().toElements());
        for (Object element : elements) {
            Participant p = (Participant) element;
            participants.add(new WfParticipant(p.getId(), p.getName()));
        }
        return participants;
    }

    @Override
    @Transactional
    @SuppressWarnings("unchecked")
    public List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessDocumentClass.class);
        dc.add(Restrictions.eq("processDefId", processDefId));
        return qe.findByCriteria(dc);
    }

    @Override
    @Transactional
    public void deleteDocClassFromProcess(Long processDocClassId) {
        Object pdc = qe.getSession().get(ProcessDocumentClass.class, processDocClassId);
        if (pdc == null) {
            throw new ServiceException("Nie znaleziono przypisania klasy dokumentów: " + processDocClassId);
        }
        log.debug("Usuwam przypisanie klasy dokumentów {}", processDocClassId);
        qe.getSession().delete(pdc);
    }
}
