// Stand-in for the Shark workflow engine's Application (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Application. An application a tool activity calls; its extended attributes ToolAgentClass and AppName name the tool agent and the Java class */
public class Application extends XMLCollectionElement {

    private final ApplicationTypes applicationTypes;
    private final ExtendedAttributes extendedAttributes;

    public Application(XMLElement parent, Element node) {
        super(parent, node);
        this.applicationTypes = new ApplicationTypes(this, node);
        this.extendedAttributes = new ExtendedAttributes(this, child(node, "ExtendedAttributes"));
    }

    public ApplicationTypes getApplicationTypes() {
        return applicationTypes;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}
