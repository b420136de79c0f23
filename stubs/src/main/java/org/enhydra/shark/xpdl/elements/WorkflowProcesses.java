// Stand-in for the Shark workflow engine's WorkflowProcesses (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's WorkflowProcesses. The WorkflowProcess of its parent element */
public class WorkflowProcesses extends XMLCollection {

    public WorkflowProcesses(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, "WorkflowProcess")) {
            add(new WorkflowProcess(this, e));
        }
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        return (WorkflowProcess) getCollectionElement(id);
    }
}
