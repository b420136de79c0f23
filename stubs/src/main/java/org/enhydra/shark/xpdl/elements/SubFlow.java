// Stand-in for the Shark workflow engine's SubFlow (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's SubFlow. */
public class SubFlow extends XMLElement {

    private final ActualParameters actualParameters;

    public SubFlow(XMLElement parent, Element node) {
        super(parent, node);
        this.actualParameters = new ActualParameters(this, child(node, "ActualParameters"));
    }

    /** The id of the process definition it starts. */
    public String getId() {
        return attr(node, "Id");
    }

    /** SYNCHR or ASYNCHR. */
    public String getExecution() {
        return attr(node, "Execution");
    }

    public ActualParameters getActualParameters() {
        return actualParameters;
    }
}
