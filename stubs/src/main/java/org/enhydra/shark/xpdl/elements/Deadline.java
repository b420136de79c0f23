// Stand-in for the Shark workflow engine's Deadline (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Deadline. */
public class Deadline extends XMLElement {

    public Deadline(XMLElement parent, Element node) {
        super(parent, node);
    }

    /** The expression of the time limit, e.g. a number of seconds or a date variable. */
    public String getDeadlineCondition() {
        return childText(node, "DeadlineCondition");
    }

    public String getExceptionName() {
        return childText(node, "ExceptionName");
    }

    /** ASYNCHR or SYNCHR. */
    public String getExecution() {
        return attr(node, "Execution");
    }
}
