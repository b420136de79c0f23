// Stand-in for the Shark workflow engine's Activity (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Activity. An activity definition: its kind (route, manual, tool, sub-flow, block), performer, transitions and extended attributes */
public class Activity extends XMLCollectionElement {

    private final ExtendedAttributes extendedAttributes;
    private final Deadlines deadlines;
    private final TransitionRestrictions transitionRestrictions;
    private final Tools tools;
    private final SubFlow subFlow;
    private final int type;

    public Activity(XMLElement parent, Element node) {
        super(parent, node);
        this.extendedAttributes = new ExtendedAttributes(this, child(node, "ExtendedAttributes"));
        Element dl = child(node, "Deadlines");
        this.deadlines = new Deadlines(this, dl != null ? dl : node);
        this.transitionRestrictions = new TransitionRestrictions(this, child(node, "TransitionRestrictions"));
        Element impl = child(node, "Implementation");
        this.tools = new Tools(this, impl);
        Element sf = child(impl, "SubFlow");
        this.subFlow = sf == null ? null : new SubFlow(this, sf);
        if (child(node, "Route") != null) type = XPDLConstants.ACTIVITY_TYPE_ROUTE;
        else if (child(node, "BlockActivity") != null) type = XPDLConstants.ACTIVITY_TYPE_BLOCK;
        else if (sf != null) type = XPDLConstants.ACTIVITY_TYPE_SUBFLOW;
        else if (!tools.isEmpty()) type = XPDLConstants.ACTIVITY_TYPE_TOOL;
        else type = XPDLConstants.ACTIVITY_TYPE_NO;
    }

    /** 0 route, 1 manual (no implementation), 2 tool, 3 sub-flow, 4 block (XPDLConstants). */
    public int getActivityType() {
        return type;
    }

    /** The id of the participant that performs it, or an expression. */
    public String getPerformer() {
        return childText(node, "Performer");
    }

    /** Whether the engine starts it by itself (StartMode Automatic, the XPDL default for non-manual activities). */
    public boolean isAutomaticStart() {
        Element sm = child(node, "StartMode");
        if (sm == null) return type != XPDLConstants.ACTIVITY_TYPE_NO;
        return child(sm, "Automatic") != null;
    }

    /** Whether the engine completes it by itself once it has run. */
    public boolean isAutomaticFinish() {
        Element fm = child(node, "FinishMode");
        if (fm == null) return type != XPDLConstants.ACTIVITY_TYPE_NO;
        return child(fm, "Automatic") != null;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }

    public Deadlines getDeadlines() {
        return deadlines;
    }

    public TransitionRestrictions getTransitionRestrictions() {
        return transitionRestrictions;
    }

    public Tools getTools() {
        return tools;
    }

    public SubFlow getSubFlow() {
        return subFlow;
    }

    /** AND or XOR, empty when it has no join. */
    public String getJoinType() {
        return transitionRestrictions.size() == 0 ? "" : ((TransitionRestriction) transitionRestrictions.get(0)).getJoin().getType();
    }

    /** AND or XOR, empty when it has no split. */
    public String getSplitType() {
        return transitionRestrictions.size() == 0 ? "" : ((TransitionRestriction) transitionRestrictions.get(0)).getSplit().getType();
    }

    /** The process or activity set this activity stands in. */
    public XMLCollectionElement getOwner() {
        return (XMLCollectionElement) getParent().getParent();
    }

    public WorkflowProcess getProcess() {
        XMLElement o = getOwner();
        while (o != null && !(o instanceof WorkflowProcess)) o = o.getParent();
        return (WorkflowProcess) o;
    }

    private Transitions ownerTransitions() {
        XMLElement o = getOwner();
        return o instanceof ActivitySet ? ((ActivitySet) o).getTransitions() : ((WorkflowProcess) o).getTransitions();
    }

    /** The transitions leaving this activity, in the order the split lists them (else document order). */
    public ArrayList<Transition> getOutgoingTransitions() {
        ArrayList<Transition> res = new ArrayList<Transition>();
        for (Object o : ownerTransitions().toElements()) {
            Transition t = (Transition) o;
            if (t.getFrom().equals(getId())) res.add(t);
        }
        if (transitionRestrictions.size() > 0) {
            TransitionRefs refs = ((TransitionRestriction) transitionRestrictions.get(0)).getSplit().getTransitionRefs();
            if (refs.size() > 0) {
                ArrayList<Transition> ordered = new ArrayList<Transition>();
                for (Object r : refs.toElements()) {
                    for (Transition t : res) if (t.getId().equals(((TransitionRef) r).getId())) ordered.add(t);
                }
                for (Transition t : res) if (!ordered.contains(t)) ordered.add(t);
                res = ordered;
            }
        }
        return res;
    }

    /** The transitions that lead to this activity. */
    public ArrayList<Transition> getIncomingTransitions() {
        ArrayList<Transition> res = new ArrayList<Transition>();
        for (Object o : ownerTransitions().toElements()) {
            Transition t = (Transition) o;
            if (t.getTo().equals(getId())) res.add(t);
        }
        return res;
    }
}
