// Stand-in for the Shark workflow engine's Transitions (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Transitions. The Transition of its parent element */
public class Transitions extends XMLCollection {

    public Transitions(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "Transition")) {
            add(new Transition(this, e));
        }
    }

    public Transition getTransition(String id) {
        return (Transition) getCollectionElement(id);
    }
}
