// Stand-in for the Shark workflow engine's DataTypes (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's DataTypes. The choice of type inside a DataType */
public class DataTypes extends XMLElement {

    private XMLElement choosen;

    public DataTypes(XMLElement parent, Element node) {
        super(parent, node);
        for (Element e : children(node, null)) {
            String n = localName(e);
            if ("BasicType".equals(n)) choosen = new BasicType(this, e);
            else if ("DeclaredType".equals(n)) choosen = new DeclaredType(this, e);
            else if ("ExternalReference".equals(n)) choosen = new ExternalReference(this, e);
            else choosen = new OtherType(this, e);
            break;
        }
    }

    /** The type the XPDL chose (BasicType, DeclaredType, ExternalReference…). */
    public XMLElement getChoosen() {
        return choosen;
    }

    /** The basic type, or an empty one (Type "") when the data type is no basic type. */
    public BasicType getBasicType() {
        return choosen instanceof BasicType ? (BasicType) choosen : new BasicType(this, null) {
            @Override
            public String getType() {
                return "";
            }
        };
    }

    public DeclaredType getDeclaredType() {
        return choosen instanceof DeclaredType ? (DeclaredType) choosen : null;
    }

    public ExternalReference getExternalReference() {
        return choosen instanceof ExternalReference ? (ExternalReference) choosen : null;
    }
}
