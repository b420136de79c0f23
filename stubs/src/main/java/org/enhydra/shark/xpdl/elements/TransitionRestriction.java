// Stand-in for the Shark workflow engine's TransitionRestriction (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's TransitionRestriction. */
public class TransitionRestriction extends XMLElement {

    private final Join join;
    private final Split split;

    public TransitionRestriction(XMLElement parent, Element node) {
        super(parent, node);
        this.join = new Join(this, child(node, "Join"));
        this.split = new Split(this, child(node, "Split"));
    }

    public Join getJoin() {
        return join;
    }

    public Split getSplit() {
        return split;
    }
}
