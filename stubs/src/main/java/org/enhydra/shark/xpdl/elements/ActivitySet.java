// Stand-in for the Shark workflow engine's ActivitySet (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ActivitySet. */
public class ActivitySet extends XMLCollectionElement {

    private final Activities activities;
    private final Transitions transitions;

    public ActivitySet(XMLElement parent, Element node) {
        super(parent, node);
        this.activities = new Activities(this, child(node, "Activities"));
        this.transitions = new Transitions(this, child(node, "Transitions"));
    }

    public Activities getActivities() {
        return activities;
    }

    public Transitions getTransitions() {
        return transitions;
    }
}
