// Stand-in for the Shark workflow engine's DataField (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's DataField. A variable of a package or process */
public class DataField extends XMLCollectionElement {

    private final DataType dataType;
    private final ExtendedAttributes extendedAttributes;

    public DataField(XMLElement parent, Element node) {
        super(parent, node);
        this.dataType = new DataType(this, child(node, "DataType"));
        this.extendedAttributes = new ExtendedAttributes(this, child(node, "ExtendedAttributes"));
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getInitialValue() {
        return childText(node, "InitialValue");
    }

    public boolean getIsArray() {
        return "TRUE".equalsIgnoreCase(attr(node, "IsArray"));
    }

    public String getLength() {
        return childText(node, "Length");
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}
