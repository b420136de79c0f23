// Stand-in for the Shark workflow engine's Participant (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Participant. A participant (role, human…) of a package or process */
public class Participant extends XMLCollectionElement {

    private final ParticipantType participantType;
    private final ExtendedAttributes extendedAttributes;

    public Participant(XMLElement parent, Element node) {
        super(parent, node);
        this.participantType = new ParticipantType(this, child(node, "ParticipantType"));
        this.extendedAttributes = new ExtendedAttributes(this, child(node, "ExtendedAttributes"));
    }

    public ParticipantType getParticipantType() {
        return participantType;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}
