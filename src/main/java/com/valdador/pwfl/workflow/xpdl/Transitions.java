/*
 * Compares the transitions of one already matched pair of workflow processes and turns every
 * difference into a localized message. Transitions are matched by id. Those found only in the new
 * or only in the base process are reported first. Each matched pair is then checked for name,
 * description, condition type, condition value, source, target and extended attributes.
 * getDifferences returns the flat list of messages, and getDifferencesRoot attaches each one as a
 * leaf under the given node without grouping by transition.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class Transitions {
    
    private I18N oMessage = null;
    /**
     * Localized prefix from the "Sciezka" key, used in per-transition messages.
     */
    private String msg1 = null;
    
    /**
     * basePackage is only passed on to ExtendedAttributes; newPackage also provides the version
     * quoted in added/missing messages.
     */
    private Package basePackage = null;
    private Package newPackage = null;
    
    private List<Transition> baseTransitions = null;
    private List<Transition> newTransitions = null;
    private DifferencesNode<String> parent = null;
    
    /**
     * Unlike Processes, the caller supplies the already matched process pair; transitions are read
     * from both at once, so neither may be null.
     */
    public Transitions(Package basePackage, Package newPackage, WorkflowProcess baseProcess, WorkflowProcess newProcess, DifferencesNode<String> parent, I18N oMessage) {
        this.basePackage = basePackage;
        this.newPackage = newPackage;
        this.baseTransitions = baseProcess.getTransitions().toElements();
        this.newTransitions = newProcess.getTransitions().toElements();
        this.parent = parent;
        this.oMessage = oMessage;
        this.msg1 = oMessage.getString("Sciezka");
    }
    
    /**
     * Leaves the tree untouched and only builds strings. The order is fixed: added, missing, then
     * per matched transition the seven checks in sequence. Each check gives zero or one line,
     * except extended attributes, which may give several.
     */
    public List<String> getDifferences() {
        List<String> changes = new ArrayList<String>();
        changes.addAll(lackTransition(newTransitions, baseTransitions, true));
        changes.addAll(lackTransition(baseTransitions, newTransitions, false));
        
        // Unmatched base transitions were already reported as missing. This guard is what keeps
        // findById from returning null inside the checks.
        for (Transition baseTransition : baseTransitions) {
            if (containsById(newTransitions, baseTransition)) {
                changes.addAll(checkName(baseTransition));
                changes.addAll(checkDescription(baseTransition));
                changes.addAll(checkType(baseTransition));
                changes.addAll(checkCondition(baseTransition));
                changes.addAll(checkFrom(baseTransition));
                changes.addAll(checkTo(baseTransition));
                changes.addAll(checkExtendedAttributes(baseTransition));
            }
        }
        
        return changes;
    }
    
    /**
     * Messages are attached in the order getDifferences produced them. An empty result leaves
     * parent childless, which lets the caller prune it.
     */
    public void getDifferencesRoot() {
        List<String> change = getDifferences();
        
        for (String s : change)
            parent.addChild(s);
    }
    
    /**
     * Works like the process version: lists elements of transitionsBase whose id is absent from
     * transitionsNew, with add only choosing the message key. The message also names the
     * transition's from and to values.
     */
    public List<String> lackTransition(List<Transition> transitionsBase, List<Transition> transitionsNew, boolean add) {
        List<String> change = new ArrayList<String>();
        for (Transition transitionBase : transitionsBase) {
            if (!containsById(transitionsNew, transitionBase)) {
                String msg2 = null;
                // Local msg1 hides the field, so these messages start with the "W_wersji" text.
                String msg1 = oMessage.getString("W_wersji");
                if (add)
                    msg2 = oMessage.getString("dodano_sciezke");
                else
                    msg2 = oMessage.getString("brak_sciezki");
                String msg3 = oMessage.getString("pomiedzy_zadaniami");
                // Shape: W_wersji text, version, key text, 'T1', pomiedzy_zadaniami text, 'A' &
                // 'B', where A and B are the transition's from and to values.
                change.add(msg1 + " " + newPackage.getInternalVersion() + " " + msg2 + " '" + transitionBase.getId() + "' " +
                                        msg3 + " '" + transitionBase.getFrom() + "' & '" + transitionBase.getTo() + "'");
            }
        }
        return change;
    }
    
    public List<String> checkName(Transition baseTransition) {
        List<String> change = new ArrayList<String>();
        if (!containsByName(baseTransition)) {
            String msg2 = oMessage.getString("ma_inne_nazwy");
            change.add(msg1 + " '" + baseTransition.getId() + "' " + msg2);
        }
        
        return change;
    }
    
    public List<String> checkDescription(Transition baseTransition) {
        List<String> change = new ArrayList<String>();
        if (!containsByDescription(baseTransition)) {
            String msg2 = oMessage.getString("ma_inne_opisy");
            change.add(msg1 + " '" + baseTransition.getId() + "' " + msg2);
        }
        
        return change;
    }
    
    /**
     * Compares only the condition type. A changed expression with the same type is caught by
     * checkCondition instead.
     */
    public List<String> checkType(Transition baseTransition) {
        List<String> change = new ArrayList<String>();
        if (!containsByType(baseTransition)) {
            String msg2 = oMessage.getString("ma_inne_typy_warunku");
            change.add(msg1 + " '" + baseTransition.getId() + "' " + msg2);
        }
        
        return change;
    }
    
    /**
     * Compares the full condition value text, so the same type with a different expression is
     * reported here.
     */
    public List<String> checkCondition(Transition baseTransition) {
        List<String> change = new ArrayList<String>();
        if (!containsByCondition(baseTransition)) {
            String msg2 = oMessage.getString("ma_inne_definicje_warunku");
            change.add(msg1 + " '" + baseTransition.getId() + "' " + msg2);
        }
        
        return change;
    }
    
    /**
     * A transition whose source now points to another activity is reported even if everything else
     * is unchanged.
     */
    public List<String> checkFrom(Transition baseTransition) {
        List<String> change = new ArrayList<String>();
        if (!containsByFrom(baseTransition)) {
            String msg2 = oMessage.getString("wychodzi_z_innych_zadan");
            change.add(msg1 + " '" + baseTransition.getId() + "' " + msg2);
        }
        return change;
    }
    
    public List<String> checkTo(Transition baseTransition) {
        List<String> change = new ArrayList<String>();
        if (!containsByTo(baseTransition)) {
            String msg2 = oMessage.getString("wchodzi_do_innych_zadan");
            change.add(msg1 + " '" + baseTransition.getId() + "' " + msg2);
        }
        return change;
    }
    
    /**
     * Uses the ExtendedAttributes constructor without a tree node and keeps its messages as
     * returned, so they sit flat beside the other transition messages.
     */
    public List<String> checkExtendedAttributes(Transition baseTransition) {
        List<String> change = new ArrayList<String>();
        Transition newTransition = findById(newTransitions, baseTransition);
        ExtendedAttributes eas = new ExtendedAttributes(basePackage, newPackage, baseTransition, newTransition, oMessage);
        change.addAll(eas.getDifferences());
        return change;
    }
    
    // metody sprawdzające
    private boolean containsById(List<Transition> transitions, Transition transition) {
        // Linear scan with exact id equality; an empty list yields false.
        for (Transition transitionNew : transitions) {
            if (transition.getId().equals(transitionNew.getId()))
                return true;
        }
        return false;
    }
    
    private boolean containsByName(Transition baseTransition) {
        Transition newTransition = findById(newTransitions, baseTransition);
        if (newTransition.getName().equals(baseTransition.getName()))
            return true;
        
        return false;
    }
    
    private boolean containsByDescription(Transition baseTransition) {
        Transition newTransition = findById(newTransitions, baseTransition);
        if (newTransition.getDescription().equals(baseTransition.getDescription()))
            return true;
        
        return false;
    }
    
    private boolean containsByType(Transition baseTransition) {
        Transition newTransition = findById(newTransitions, baseTransition);
        // Both conditions are dereferenced, so each transition is expected to carry a condition
        // object.
        String baseType = baseTransition.getCondition().getType();
        String newType = newTransition.getCondition().getType();
        if (baseType.equals(newType))
            return true;
        
        return false;
    }
    
    private boolean containsByCondition(Transition baseTransition) {
        Transition newTransition = findById(newTransitions, baseTransition);
        // toValue turns the condition content into a string, which is compared exactly.
        String baseType = baseTransition.getCondition().toValue();
        String newType = newTransition.getCondition().toValue();
        if (baseType.equals(newType))
            return true;
        
        return false;
    }
    
    private boolean containsByFrom(Transition baseTransition) {
        Transition newTransition = findById(newTransitions, baseTransition);
        // From values must match exactly.
        if (baseTransition.getFrom().equals(newTransition.getFrom()))
            return true;
        
        return false;
    }
    
    private boolean containsByTo(Transition baseTransition) {
        Transition newTransition = findById(newTransitions, baseTransition);
        // To values must match exactly.
        if (baseTransition.getTo().equals(newTransition.getTo()))
            return true;
        
        return false;
    }
    
    /**
     * Returns the first transition with an equal id, or null when none matches.
     */
    private Transition findById(List<Transition> transitions, Transition transition) {
        for (int i=0; i<transitions.size(); i++) {
            Transition transitionNew = transitions.get(i);
            if (transitionNew.getId().equals(transition.getId()))
                return transitionNew;
        }
        return null;
    }
}
