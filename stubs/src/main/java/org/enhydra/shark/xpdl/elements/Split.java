// Stand-in for the Shark workflow engine's Split (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Split. */
public class Split extends XMLElement {

    private final TransitionRefs transitionRefs;

    public Split(XMLElement parent, Element node) {
        super(parent, node);
        this.transitionRefs = new TransitionRefs(this, child(node, "TransitionRefs"));
    }

    /** AND or XOR; empty when the activity has no split. */
    public String getType() {
        return attr(node, "Type");
    }

    public TransitionRefs getTransitionRefs() {
        return transitionRefs;
    }

    @Override
    public String toValue() {
        return getType();
    }
}
