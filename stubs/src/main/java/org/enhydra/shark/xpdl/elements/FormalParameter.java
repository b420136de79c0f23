// Stand-in for the Shark workflow engine's FormalParameter (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's FormalParameter. A formal parameter of an application or process */
public class FormalParameter extends XMLCollectionElement {

    private final DataType dataType;

    public FormalParameter(XMLElement parent, Element node) {
        super(parent, node);
        this.dataType = new DataType(this, child(node, "DataType"));
    }

    /** IN, OUT or INOUT. */
    public String getMode() {
        String m = attr(node, "Mode");
        return m.isEmpty() ? "IN" : m;
    }

    public String getIndex() {
        return attr(node, "Index");
    }

    public DataType getDataType() {
        return dataType;
    }
}
