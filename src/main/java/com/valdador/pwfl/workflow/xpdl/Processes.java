/*
 * Builds the process level of a differences tree that compares two XPDL packages, a base one and a
 * new one. Processes are matched by id. Processes found in only one package become plain messages
 * directly under the parent node. Each matched pair gets its own node, which holds simple property
 * messages followed by group nodes filled by Participants, Applications, ExtendedAttributes,
 * Activities, DataFields and Transitions. Every node that ends up with no children is removed
 * again, so only branches with real differences stay in the tree.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class Processes {
    
    /**
     * Used for every message text; each check resolves its keys on demand rather than caching
     * them.
     */
    private I18N oMessage = null;
    /**
     * Localized word read once from the "Proces" key, used as the prefix of per-process messages
     * and, upper-cased, in each process node label.
     */
    private String msg1 = null;
    
    private Package basePackage = null;
    private Package newPackage = null;
    
    /**
     * Process lists of both packages, read once in the constructor; every id lookup scans them
     * linearly.
     */
    private List<WorkflowProcess> baseProcesses = null;
    private List<WorkflowProcess> newProcesses = null;
    /**
     * Receives the added/missing process messages and one child node per matched process.
     */
    private DifferencesNode<String> parent = null;
    
    /**
     * Reads both process lists and resolves msg1 immediately, so both packages and oMessage must
     * be non-null here.
     */
    public Processes(Package basePackage, Package newPackage, DifferencesNode<String> parent, I18N oMessage) {
        this.basePackage = basePackage;
        this.newPackage = newPackage;
        this.baseProcesses = basePackage.getWorkflowProcesses().toElements();
        this.newProcesses = newPackage.getWorkflowProcesses().toElements();
        this.parent = parent;
        this.oMessage = oMessage;
        this.msg1 = oMessage.getString("Proces");
    }
    
    /**
     * Entry point. The added/missing messages are attached first, so they precede every
     * per-process node under parent. Base processes without a counterpart are skipped in the loop
     * because they were already reported.
     */
    public void getDifferencesRoot() {
        getLiftsFirst();
        
        for (WorkflowProcess baseProcess : baseProcesses) {
            if (containsById(newProcesses, baseProcess)) {
                // If the looked-up word were "Process" and the id "order", the label would be
                // "PROCESS: order".
                DifferencesNode<String> process = parent.addChild(msg1.toUpperCase() + ": " + baseProcess.getId());
                
                // Property messages are added before any group node, so they come first among the
                // process node's children.
                getLiftsSecond(baseProcess, process);
                
                // Each group check adds its own child under process and removes it again if it
                // stayed empty. The order of these calls fixes the order of the groups. The
                // process node itself is later pruned by index, which relies on it still being
                // parent's last child; the checks below only add under process, not under parent.
                checkParticipants(baseProcess, process);
                checkApplications(baseProcess, process);
                checkExtendedAttributes(baseProcess, process);
                checkActivities(baseProcess, process);
                checkVariables(baseProcess, process);
                checkTransitions(baseProcess, process);
                
                // jeśli brak zmian, to usuwamy ten node
                if (process.getChildren().isEmpty())
                    parent.removeChild(parent.getChildren().size()-1);
            }
        }
    }
    
    // pierwsze sprawdzanie tylko braków procesów
    public void getLiftsFirst() {
        // Added processes (present only in the new package) are listed before missing ones
        // (present only in the base package). Both kinds become leaves directly under parent, not
        // under any process node.
        List<String> change = new ArrayList<String>();
        // Passing the new list first with add=true reports ids that exist only in the new package.
        change.addAll(lackProcess(newProcesses, baseProcesses, true));
        // Passing the base list first with add=false reports ids that the new package lacks.
        change.addAll(lackProcess(baseProcesses, newProcesses, false));
        
        for (String s : change)
            parent.addChild(s);
    }
    
    // drugie sprawdzanie właściwości procesu
    public void getLiftsSecond(WorkflowProcess baseProcess, DifferencesNode<String> process) {
        // Each check returns zero or one message, so the process node gets at most five leaves
        // here, in the order name, description, access level, starting count, ending count.
        List<String> change = new ArrayList<String>();
        change.addAll(checkName(baseProcess));
        change.addAll(checkDescription(baseProcess));
        change.addAll(checkAccessLevel(baseProcess));
        change.addAll(checkStartingActivities(baseProcess));
        change.addAll(checkEndingActivities(baseProcess));
        
        for (String s : change)
            process.addChild(s);
    }
    
    /**
     * Reports each element of processesBase whose id does not occur in processesNew. The add flag
     * only picks the message key, so the caller sets the direction through the argument order.
     * Duplicate ids in processesBase yield one message each.
     */
    public List<String> lackProcess(List<WorkflowProcess> processesBase, List<WorkflowProcess> processesNew, boolean add) {
        List<String> change = new ArrayList<String>();
        for (WorkflowProcess processBase : processesBase) {
            if (!containsById(processesNew, processBase)) {
                String msg2 = null;
                // This local msg1 hides the field of the same name, so these messages start with
                // the "W_wersji" text rather than the process word.
                String msg1 = oMessage.getString("W_wersji");
                if (add)
                    msg2 = oMessage.getString("dodano_proces");
                else
                    msg2 = oMessage.getString("brak_procesu");
                // Both directions quote the new package's internal version, giving the shape:
                // W_wersji text, version, key text, then the quoted id.
                change.add(msg1 + " " + newPackage.getInternalVersion() + " " + msg2 + " '" + processBase.getId() + "'");
            }
        }
        
        return change;
    }
    
    /**
     * Precondition: baseProcess must have a same-id counterpart in newProcesses, otherwise the
     * lookup yields null. The same holds for every check and containsBy method below, and
     * getDifferencesRoot guarantees it.
     */
    public List<String> checkName(WorkflowProcess baseProcess) {
        List<String> change = new ArrayList<String>();
        if (!containsByName(baseProcess)) {
            String msg2 = oMessage.getString("ma_inne_nazwy");
            change.add(msg1 + " '" + baseProcess.getId() + "' " + msg2);
        }
        
        return change;
    }
    
    public List<String> checkDescription(WorkflowProcess baseProcess) {
        List<String> change = new ArrayList<String>();
        if (!containsByDescription(baseProcess)) {
            String msg2 = oMessage.getString("ma_inne_opisy");
            change.add(msg1 + " '" + baseProcess.getId() + "' " + msg2);
        }
        
        return change;
    }

    public List<String> checkAccessLevel(WorkflowProcess baseProcess) {
        List<String> change = new ArrayList<String>();
        if (!containsByAccessLevel(baseProcess)) {
            String msg2 = oMessage.getString("ma_inne_poziomy_dostepu");
            change.add(msg1 + " '" + baseProcess.getId() + "' " + msg2);
        }
        
        return change;
    }
    
    /**
     * Only the number of starting activities is compared. With two starting activities on each
     * side but different ones, no message is produced.
     */
    public List<String> checkStartingActivities(WorkflowProcess baseProcess) {
        List<String> change = new ArrayList<String>();
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        
        ArrayList<Activity> baseStart = baseProcess.getStartingActivities();
        ArrayList<Activity> newStart = newProcess.getStartingActivities();        
        
        if (baseStart.size() != newStart.size()) {
            String msg2 = oMessage.getString("ma_rozna_ilosc_zadan_poczatkowych");
            change.add(msg1 + " '" + baseProcess.getId() + "' " + msg2);
        }
        
        return change;
    }
    
    /**
     * Same count-only comparison as for starting activities, applied to ending activities.
     */
    public List<String> checkEndingActivities(WorkflowProcess baseProcess) {
        List<String> change = new ArrayList<String>();
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        
        ArrayList<Activity> baseEnd = baseProcess.getEndingActivities();
        ArrayList<Activity> newEnd = newProcess.getEndingActivities();        
        
        if (baseEnd.size() != newEnd.size()) {
            String msg2 = oMessage.getString("ma_rozna_ilosc_zadan_koncowych");
            change.add(msg1 + " '" + baseProcess.getId() + "' " + msg2);
        }
        
        return change;
    }
    
    /**
     * The group node is added before the comparison runs, so Participants can attach its messages
     * under it. An empty group is removed as the last child of process, which relies on part still
     * being last after the call.
     */
    public void checkParticipants(WorkflowProcess baseProcess, DifferencesNode<String> process) {
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        // dodawanie node'a zbiorczego dla uczestników
        String msg = oMessage.getString("UCZESTNICY");
        DifferencesNode<String> part = process.addChild(msg);
        // Receives both packages and the matched pair of processes along with the group node.
        Participants ps = new Participants(basePackage, newPackage, baseProcess, newProcess, part, oMessage);
        ps.getDifferencesRoot();
        // jeśli brak zmian, to usuwamy ten node
        if (part.getChildren().isEmpty())
            process.removeChild(process.getChildren().size()-1);
    }
    
    /**
     * Same add-then-prune pattern as checkParticipants, for the group filled by Activities.
     */
    public void checkActivities(WorkflowProcess baseProcess, DifferencesNode<String> process) {
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        // dodawanie node'a zbiorczego dla czynności
        String msg = oMessage.getString("CZYNNOSCI");
        DifferencesNode<String> act = process.addChild(msg);
        Activities as = new Activities(basePackage, newPackage, baseProcess, newProcess, act, oMessage);
        as.getDifferencesRoot();
        // jeśli brak zmian, to usuwamy ten node
        if (act.getChildren().isEmpty())
            process.removeChild(process.getChildren().size()-1);
    }
    
    /**
     * Same add-then-prune pattern, for the group filled by DataFields.
     */
    public void checkVariables(WorkflowProcess baseProcess, DifferencesNode<String> process) {
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        // dodawanie node'a zbiorczego dla zmiennych
        String msg = oMessage.getString("ZMIENNE");
        DifferencesNode<String> vars = process.addChild(msg);
        DataFields dfs = new DataFields(basePackage, newPackage, baseProcess, newProcess, vars, oMessage);
        dfs.getDifferencesRoot();
        // jeśli brak zmian, to usuwamy ten node
        if (vars.getChildren().isEmpty())
            process.removeChild(process.getChildren().size()-1);
    }
    
    /**
     * Same add-then-prune pattern, for the group filled by Applications.
     */
    public void checkApplications(WorkflowProcess baseProcess, DifferencesNode<String> process) {
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        // dodawanie node'a zbiorczego dla aplikacji
        String msg = oMessage.getString("APLIKACJE");
        DifferencesNode<String> app = process.addChild(msg);
        Applications as = new Applications(basePackage, newPackage, baseProcess, newProcess, app, oMessage);
        as.getDifferencesRoot();
        // jeśli brak zmian, to usuwamy ten node
        if (app.getChildren().isEmpty())
            process.removeChild(process.getChildren().size()-1);
    }
    
    /**
     * Same add-then-prune pattern, for the group filled by Transitions, which attaches its
     * messages flat under the group node.
     */
    public void checkTransitions(WorkflowProcess baseProcess, DifferencesNode<String> process) {
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        // dodawanie node'a zbiorczego dla ścieżek
        String msg = oMessage.getString("SCIEZKI");
        DifferencesNode<String> tra = process.addChild(msg);
        Transitions ts = new Transitions(basePackage, newPackage, baseProcess, newProcess, tra, oMessage);
        ts.getDifferencesRoot();
        // jeśli brak zmian, to usuwamy ten node
        if (tra.getChildren().isEmpty())
            process.removeChild(process.getChildren().size()-1);
    }
    
    /**
     * Same add-then-prune pattern, for the group filled by ExtendedAttributes.
     */
    public void checkExtendedAttributes(WorkflowProcess baseProcess, DifferencesNode<String> process) {
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        // dodawnie node'a zbiorczego dla atrybutów rozszerzonych
        String msg = oMessage.getString("ATRYBUTY_ROZSZERZONE");
        DifferencesNode<String> ea = process.addChild(msg);
        ExtendedAttributes eas = new ExtendedAttributes(basePackage, newPackage, baseProcess, newProcess, ea, oMessage);
        eas.getDifferencesRoot();
        // jeśli brak zmian, to usuwamy ten node
        if (ea.getChildren().isEmpty())
            process.removeChild(process.getChildren().size()-1);
    }
    
    // metody sprawdzające
    private boolean containsById(List<WorkflowProcess> processes, WorkflowProcess process) {
        // Linear scan with exact, case-sensitive id equality; an empty list yields false.
        for (WorkflowProcess processNew : processes) {
            if (process.getId().equals(processNew.getId()))
                return true;
        }
        return false;
    }
    
    private boolean containsByName(WorkflowProcess baseProcess) {
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        // Exact name equality between the matched pair.
        if (newProcess.getName().equals(baseProcess.getName()))
            return true;
        
        return false;
    }
    
    private boolean containsByDescription(WorkflowProcess baseProcess) {
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        // Descriptions come from each process header and must match exactly.
        if (newProcess.getProcessHeader().getDescription().equals(baseProcess.getProcessHeader().getDescription()))
            return true;
        
        return false;
    }
    
    private boolean containsByAccessLevel(WorkflowProcess baseProcess) {
        WorkflowProcess newProcess = findById(newProcesses, baseProcess);
        // Access levels are compared with equals, so the value must be identical on both sides.
        if (newProcess.getAccessLevel().equals(baseProcess.getAccessLevel()))
            return true;
        
        return false;
    }
    
    /**
     * Returns the first element with an equal id, or null when none matches; with duplicate ids,
     * later elements are never returned.
     */
    private WorkflowProcess findById(List<WorkflowProcess> processes, WorkflowProcess process) {
        for (int i=0; i<processes.size(); i++) {
            WorkflowProcess processNew = processes.get(i);
            if (processNew.getId().equals(process.getId()))
                return processNew;
        }
        return null;
    }
}
