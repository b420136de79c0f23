// Stand-in for the Shark workflow engine's Transition (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Transition. A transition between two activities, with its condition */
public class Transition extends XMLCollectionElement {

    private final Condition condition;
    private final ExtendedAttributes extendedAttributes;

    public Transition(XMLElement parent, Element node) {
        super(parent, node);
        this.condition = new Condition(this, child(node, "Condition"));
        this.extendedAttributes = new ExtendedAttributes(this, child(node, "ExtendedAttributes"));
    }

    public String getFrom() {
        return attr(node, "From");
    }

    public String getTo() {
        return attr(node, "To");
    }

    public Condition getCondition() {
        return condition;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }

    private Activities ownerActivities() {
        XMLElement o = getParent().getParent();
        return o instanceof ActivitySet ? ((ActivitySet) o).getActivities() : ((WorkflowProcess) o).getActivities();
    }

    public Activity getFromActivity() {
        return ownerActivities().getActivity(getFrom());
    }

    public Activity getToActivity() {
        return ownerActivities().getActivity(getTo());
    }
}
