// Stand-in for the Shark workflow engine's ActualParameter (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's ActualParameter. An actual parameter of a tool: a variable id or an expression */
public class ActualParameter extends XMLElement {

    public ActualParameter(XMLElement parent, Element node) {
        super(parent, node);
    }
}
