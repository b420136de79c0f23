// Stand-in for the Shark workflow engine's ApplicationTypes (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ApplicationTypes. The formal parameters (or external reference) of an application */
public class ApplicationTypes extends XMLElement {

    private final FormalParameters formalParameters;

    public ApplicationTypes(XMLElement parent, Element node) {
        super(parent, node);
        this.formalParameters = new FormalParameters(this, child(node, "FormalParameters"));
    }

    public FormalParameters getFormalParameters() {
        return formalParameters;
    }
}
