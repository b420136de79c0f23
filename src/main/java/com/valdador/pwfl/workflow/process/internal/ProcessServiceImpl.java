/*
 * Serves the program's processes from two sources. Hibernate criteria through the QueryExecutor
 * give process rows, stored definitions and document-class assignments. The Shark engine, in the
 * transaction held by SharkTransactionManager, gives live processes, their variables and the
 * loaded XPDL model. Creating a process goes through ProcessBuilder, and createProcessWithResult
 * then reads the new process's activities in the same Shark transaction. Process types, activity
 * types, participants and indexes are all derived from the XPDL WorkflowProcess found for a
 * definition id. Engine errors that are not already ServiceException are wrapped in one.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.IndexType;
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
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.XPDLConstants;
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
    /**
     * Passed to the ProcessType as it stands, so a process without this attribute gets a null
     * colour.
     */
    static final String ICON_COLOR_ATTRIBUTE = "IconColor";

    @Autowired
    protected QueryExecutor qe;

    @Autowired
    protected SharkTransactionManager sharkTxManager;

    /**
     * Used only through build(), which adapts its checked exceptions.
     */
    @Autowired
    private ProcessBuilder processBuilder;

    /**
     * Looks the process up by its engine id; each name in joins is an association fetched in the
     * same query rather than lazily.
     */
    @Override
    @Transactional
    public Process getProcess(String processId, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
        dc.add(Restrictions.eq("processId", processId));
        // An empty joins array leaves every association at its mapped fetch mode.
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return (Process) qe.findOne(dc);
    }

    /**
     * Reads the variables through the engine in the current Shark transaction, so values this
     * transaction has set but not committed are seen.
     */
    @Override
    @SharkTransactional
    public Map<String, Object> getProcessContext(String processId) {
        try {
            return getWfProcess(processId).process_context(sharkTxManager.getSharkTransaction());
        } catch (ServiceException e) {
            // Passed on unchanged so that the not-found message from getWfProcess is not wrapped a
            // second time; only other engine errors get the message with the process id.
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Nie udało się pobrać kontekstu procesu " + processId, e);
        }
    }

    /**
     * Writes the map through the engine; error handling is the same as in getProcessContext.
     */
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
        // Callers go on to call the returned WfProcess with this same transaction object.
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        WfProcess wfProcess = SharkFunctions.getWfProcess(st, processId);
        if (wfProcess == null) {
            throw new ServiceException("Nie znaleziono procesu: " + processId);
        }
        return wfProcess;
    }

    /**
     * Gives only the new process's id, without looking for an activity for the creator.
     */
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
        // The creator goes on to the newest open activity the process gave to the creator, if any. It is read
        // from the engine: its tables get the new process's rows only when this Shark transaction commits.
        try {
            SharkTransaction st = sharkTxManager.getSharkTransaction();
            // Zero as the maximum asks the engine for all of the process's activities.
            for (WfActivity activity : getWfProcess(process.getProcessId()).get_sequence_step(st, 0)) {
                // Engine states read like "open.running" or "closed.completed", so the prefix
                // check keeps every open sub-state and skips closed activities.
                if (!activity.state(st).startsWith("open")) {
                    continue;
                }
                for (WfAssignment assignment : activity.get_sequence_assignment(st, 0)) {
                    // When several open activities are assigned to the creator, the last one
                    // visited is kept, because each match overwrites the activity id.
                    if (definition.getCreator().equals(assignment.assignee(st).resource_key(st))) {
                        result.setActivityId(activity.key(st));
                    }
                }
            }
        } catch (Exception e) {
            // Every failure in this block ends here, including the not-found ServiceException from
            // getWfProcess, which is wrapped again.
            throw new ServiceException(e);
        }
        return result;
    }

    /**
     * Unchecked exceptions, ServiceException among them, pass through unchanged; only the
     * builder's checked exceptions are wrapped.
     */
    private ProcessEntity build(ProcessBuilderDefinition definition) {
        try {
            return processBuilder.build(definition);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The engine's row of the newest loaded version; without one (an engine that keeps its
     * definitions elsewhere), the definition the loaded XPDL package holds.
     */
    @Override
    @Transactional
    public ProcessDefinition getProcessDefinition(String processDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessDefinition.class);
        dc.add(Restrictions.eq("processDefinitionId", processDefId));
        // With several rows for one definition id, the highest objectId comes first and is the one
        // returned.
        dc.addOrder(Order.desc("objectId"));
        @SuppressWarnings("unchecked")
        List<ProcessDefinition> definitions = qe.findByCriteria(dc);
        if (!definitions.isEmpty()) {
            return definitions.get(0);
        }
        // Consulted only when no row matched; null when the engine knows no such definition
        // either.
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        return wp == null ? null : toProcessDefinition(wp);
    }

    /**
     * Carries the package id, the process id and name, and the package's internal version.
     */
    private static ProcessDefinition toProcessDefinition(WorkflowProcess wp) {
        org.enhydra.shark.xpdl.elements.Package pkg = wp.getPackage();
        return new ProcessDefinition(pkg.getId(), wp.getId(), wp.getName(), pkg.getInternalVersion());
    }

    /**
     * The columns of the process type's index table (pm_idx_&lt;processDefId&gt;): the process's data
     * fields, as DBUtils.createIndecesTable makes them; INTEGER and FLOAT fields have number columns,
     * the others text ones.
     */
    @Override
    public List<ProcessIndex> getProcessIndexes(String processDefId) {
        List<ProcessIndex> indexes = new ArrayList<ProcessIndex>();
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        // An unknown definition id gives an empty list rather than an error.
        if (wp == null) {
            return indexes;
        }
        for (Object element : wp.getDataFields().toElements()) {
            DataField field = (DataField) element;
            String type = field.getDataType().getDataTypes().getBasicType().getType();
            ProcessIndex index = new ProcessIndex();
            index.setId(field.getId());
            index.setName(field.getName());
            // A field of basic type INTEGER gives IndexType.INTEGER, FLOAT gives DOUBLE, and every
            // other basic type, such as STRING or BOOLEAN, gives STRING.
            index.setType("INTEGER".equals(type) ? IndexType.INTEGER : "FLOAT".equals(type) ? IndexType.DOUBLE : IndexType.STRING);
            indexes.add(index);
        }
        return indexes;
    }

    /**
     * @param onlyActive true: the process definitions of the packages' current versions; false:
     *            of every loaded package version (one type per process definition id)
     */
    @Override
    public List<ProcessType> getAllProcessTypes(boolean onlyActive) {
        List<WorkflowProcess> processes = new ArrayList<WorkflowProcess>();
        if (onlyActive) {
            processes.addAll(SharkFunctions.getPackageManager().getAllWorkflowProcesses());
        } else {
            for (org.enhydra.shark.xpdl.elements.Package pkg : SharkFunctions.getPackageManager().getPackages()) {
                for (Object wp : pkg.getWorkflowProcesses().toElements()) {
                    processes.add((WorkflowProcess) wp);
                }
            }
        }
        Map<String, ProcessType> types = new LinkedHashMap<String, ProcessType>();
        for (WorkflowProcess wp : processes) {
            // The first WorkflowProcess with a given id wins, so with several package versions
            // loaded, the order getPackages returns decides whose name and attributes the type
            // gets.
            if (!types.containsKey(wp.getId())) {
                types.put(wp.getId(), toProcessType(wp));
            }
        }
        List<ProcessType> result = new ArrayList<ProcessType>(types.values());
        // Sorted case-insensitively by the displayed name, which is the process id when the name
        // is blank.
        result.sort((a, b) -> StringUtils.compareIgnoreCase(a.getName(), b.getName()));
        return result;
    }

    @Override
    public List<ProcessType> getProcessTypesForUser(String userName) {
        List<ProcessType> result = new ArrayList<ProcessType>();
        // Only the types of current package versions are offered, and the create right is checked
        // once per type.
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
            // For the definition id "invoice", the right checked is
            // "System.Workflow.Processes.create.invoice".
            return Authorization.checkRight(CREATE_RIGHT_PREFIX + processDefId, userName, false, false) >= 0;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Ids the engine does not know are skipped, so the result can be shorter than the input;
     * otherwise it keeps the input's order.
     */
    @Override
    public List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds) {
        List<ProcessType> result = new ArrayList<ProcessType>();
        for (String processDefId : processDefIds) {
            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
            if (wp != null) {
                result.add(toProcessType(wp));
            }
        }
        return result;
    }

    /**
     * Name and description as the XPDL process gives them; the abbreviation is the process's
     * Abbreviation attribute or the initials of its name.
     */
    protected ProcessType toProcessType(WorkflowProcess wp) {
        // A blank name falls back to the process id, and the abbreviation is then built from that
        // id.
        String name = StringUtils.defaultIfBlank(wp.getName(), wp.getId());
        // Without a process header, the description is null.
        String description = wp.getProcessHeader() == null ? null : wp.getProcessHeader().getDescription();
        String abbreviation = extendedAttribute(wp, ABBREVIATION_ATTRIBUTE);
        if (StringUtils.isBlank(abbreviation)) {
            abbreviation = abbreviate(name);
        }
        return new ProcessType(wp.getPackage().getId(), wp.getId(), name, description, abbreviation,
                extendedAttribute(wp, ICON_COLOR_ATTRIBUTE));
    }

    private static String extendedAttribute(WorkflowProcess wp, String attributeName) {
        // Only the first attribute with the given name counts.
        ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName(attributeName);
        return ea == null ? null : ea.getVValue();
    }

    /**
     * The upper-case initials of the first words of the name, at most three: "Obieg faktur
     * kosztowych" gives "OFK", a one-word name its first two letters.
     */
    static String abbreviate(String name) {
        // A null or blank name gives an empty abbreviation.
        if (StringUtils.isBlank(name)) {
            return "";
        }
        // Splits on runs of whitespace, underscores and hyphens: "order_to-cash" gives the words
        // order, to and cash, and then "OTC".
        String[] words = name.trim().split("[\\s_\\-]+");
        if (words.length == 1) {
            // "Urlop" gives "UR"; a one-letter name gives that single letter.
            return StringUtils.left(words[0], 2).toUpperCase();
        }
        StringBuilder sb = new StringBuilder();
        // Stops after three initials, so a five-word name gives only the first three.
        for (int i = 0; i < words.length && sb.length() < 3; i++) {
            // A name that starts with an underscore or hyphen, such as "_x y", splits with an
            // empty first word, which is skipped here.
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
        // An unknown definition id gives an empty list.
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
        // Every participant gets its entry first, so roles without manual activities still appear,
        // with an empty list, in participant order.
        for (WfParticipant participant : getParticipantsFromProcess(processDefId)) {
            map.put(participant.getId(), new ArrayList<ActivityType>());
        }
        for (ActivityType type : getActivityTypes(processDefId)) {
            List<ActivityType> list = map.get(type.getParticipantId());
            // An activity whose participant id is not among the listed participants still gets its
            // own entry, added after the participants.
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
        // Participants of the process come before those of the package; an id that is defined at
        // both levels is listed twice.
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
        // An unknown id is reported as a ServiceException instead of the delete quietly doing
        // nothing.
        Object pdc = qe.getSession().get(ProcessDocumentClass.class, processDocClassId);
        if (pdc == null) {
            throw new ServiceException("Nie znaleziono przypisania klasy dokumentów: " + processDocClassId);
        }
        log.debug("Usuwam przypisanie klasy dokumentów {}", processDocClassId);
        qe.getSession().delete(pdc);
    }
}
