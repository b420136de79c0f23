// Stand-in for the Shark workflow engine's Package (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's Package. An XPDL package read from its XML document (DOM) into the element model */
public class Package extends XMLCollectionElement {

    private final PackageHeader packageHeader;
    private final DataFields dataFields;
    private final Participants participants;
    private final Applications applications;
    private final WorkflowProcesses workflowProcesses;
    private final ExtendedAttributes extendedAttributes;
    private String internalVersion = "1";
    private byte[] content;

    /** Builds the package from the root element of an XPDL document. */
    public Package(Element root) {
        super(null, root);
        if (!"Package".equals(localName(root))) {
            throw new IllegalArgumentException("Not an XPDL package: root element " + localName(root));
        }
        this.packageHeader = new PackageHeader(this, child(root, "PackageHeader"));
        this.dataFields = new DataFields(this, child(root, "DataFields"));
        this.participants = new Participants(this, child(root, "Participants"));
        this.applications = new Applications(this, child(root, "Applications"));
        this.workflowProcesses = new WorkflowProcesses(this, child(root, "WorkflowProcesses"));
        this.extendedAttributes = new ExtendedAttributes(this, child(root, "ExtendedAttributes"));
    }

    /** The version the engine gave this package when it was loaded: 1, 2, 3… */
    public String getInternalVersion() {
        return internalVersion;
    }

    public void setInternalVersion(String internalVersion) {
        this.internalVersion = internalVersion;
    }

    /** The version the XPDL itself states (RedefinableHeader/Version). */
    public String getVersion() {
        return childText(child(node, "RedefinableHeader"), "Version");
    }

    /** The XPDL text this package was read from. */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public PackageHeader getPackageHeader() {
        return packageHeader;
    }

    public DataFields getDataFields() {
        return dataFields;
    }

    public Participants getParticipants() {
        return participants;
    }

    public Participant getParticipant(String id) {
        return participants.getParticipant(id);
    }

    public Applications getApplications() {
        return applications;
    }

    public WorkflowProcesses getWorkflowProcesses() {
        return workflowProcesses;
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        return workflowProcesses.getWorkflowProcess(id);
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}
