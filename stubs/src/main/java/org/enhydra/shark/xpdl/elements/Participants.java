// Stand-in for the Shark workflow engine's Participants (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Participants. The Participant of its parent element */
public class Participants extends XMLCollection {

    public Participants(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "Participant")) {
            add(new Participant(this, e));
        }
    }

    public Participant getParticipant(String id) {
        return (Participant) getCollectionElement(id);
    }
}
