// Stand-in for the Shark workflow engine's Tool (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Tool. The call of an application from a tool activity, with its actual parameters */
public class Tool extends XMLElement {

    private final ActualParameters actualParameters;

    public Tool(XMLElement parent, Element node) {
        super(parent, node);
        this.actualParameters = new ActualParameters(this, child(node, "ActualParameters"));
    }

    /** The id of the application it calls. */
    public String getId() {
        return attr(node, "Id");
    }

    public ActualParameters getActualParameters() {
        return actualParameters;
    }
}
