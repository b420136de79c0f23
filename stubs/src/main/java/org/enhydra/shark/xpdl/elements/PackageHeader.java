// Stand-in for the Shark workflow engine's PackageHeader (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's PackageHeader. */
public class PackageHeader extends XMLElement {

    public PackageHeader(XMLElement parent, Element node) {
        super(parent, node);
    }

    public String getDescription() {
        return childText(node, "Description");
    }

    public String getXPDLVersion() {
        return childText(node, "XPDLVersion");
    }

    public String getVendor() {
        return childText(node, "Vendor");
    }

    public String getCreated() {
        return childText(node, "Created");
    }
}
