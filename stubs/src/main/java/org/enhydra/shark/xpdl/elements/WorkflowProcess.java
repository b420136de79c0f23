// Stand-in for the Shark workflow engine's WorkflowProcess (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/** Stand-in for the Shark workflow engine's WorkflowProcess. A process definition of a package */
public class WorkflowProcess extends XMLCollectionElement {

    private final ProcessHeader processHeader;
    private final FormalParameters formalParameters;
    private final DataFields dataFields;
    private final Participants participants;
    private final Applications applications;
    private final ActivitySets activitySets;
    private final Activities activities;
    private final Transitions transitions;
    private final ExtendedAttributes extendedAttributes;

    public WorkflowProcess(XMLElement parent, Element node) {
        super(parent, node);
        this.processHeader = new ProcessHeader(this, child(node, "ProcessHeader"));
        this.formalParameters = new FormalParameters(this, child(node, "FormalParameters"));
        this.dataFields = new DataFields(this, child(node, "DataFields"));
        this.participants = new Participants(this, child(node, "Participants"));
        this.applications = new Applications(this, child(node, "Applications"));
        this.activitySets = new ActivitySets(this, child(node, "ActivitySets"));
        this.activities = new Activities(this, child(node, "Activities"));
        this.transitions = new Transitions(this, child(node, "Transitions"));
        this.extendedAttributes = new ExtendedAttributes(this, child(node, "ExtendedAttributes"));
    }

    public Package getPackage() {
        return (Package) getParent().getParent();
    }

    /** PUBLIC or PRIVATE. */
    public String getAccessLevel() {
        String a = attr(node, "AccessLevel");
        return a.isEmpty() ? "PUBLIC" : a;
    }

    public ProcessHeader getProcessHeader() {
        return processHeader;
    }

    public FormalParameters getFormalParameters() {
        return formalParameters;
    }

    public DataFields getDataFields() {
        return dataFields;
    }

    /** The process's data field of that id, else the package's, else null. */
    public DataField getDataField(String id) {
        DataField df = dataFields.getDataField(id);
        return df != null ? df : getPackage().getDataFields().getDataField(id);
    }

    /** Every variable of the process by id: the package's data fields, then the process's data fields and formal parameters. */
    public Map<String, XMLCollectionElement> getAllVariables() {
        Map<String, XMLCollectionElement> res = new LinkedHashMap<String, XMLCollectionElement>();
        for (Object o : getPackage().getDataFields().toElements()) res.put(((DataField) o).getId(), (DataField) o);
        for (Object o : dataFields.toElements()) res.put(((DataField) o).getId(), (DataField) o);
        for (Object o : formalParameters.toElements()) res.put(((FormalParameter) o).getId(), (FormalParameter) o);
        return res;
    }

    public Participants getParticipants() {
        return participants;
    }

    /** The process's participant of that id, else the package's. */
    public Participant getParticipant(String id) {
        Participant p = participants.getParticipant(id);
        return p != null ? p : getPackage().getParticipant(id);
    }

    public Applications getApplications() {
        return applications;
    }

    /** The process's application of that id, else the package's. */
    public Application getApplication(String id) {
        Application a = applications.getApplication(id);
        return a != null ? a : getPackage().getApplications().getApplication(id);
    }

    public ActivitySets getActivitySets() {
        return activitySets;
    }

    public Activities getActivities() {
        return activities;
    }

    /** The activity of that id, in the process or in one of its activity sets. */
    public Activity getActivity(String id) {
        Activity a = activities.getActivity(id);
        for (int i = 0; a == null && i < activitySets.size(); i++) {
            a = ((ActivitySet) activitySets.get(i)).getActivities().getActivity(id);
        }
        return a;
    }

    public Transitions getTransitions() {
        return transitions;
    }

    /** The activities no transition leads to: where an instance starts. */
    public ArrayList<Activity> getStartingActivities() {
        ArrayList<Activity> res = new ArrayList<Activity>();
        for (Object o : activities.toElements()) if (((Activity) o).getIncomingTransitions().isEmpty()) res.add((Activity) o);
        return res;
    }

    /** The activities no transition leaves. */
    public ArrayList<Activity> getEndingActivities() {
        ArrayList<Activity> res = new ArrayList<Activity>();
        for (Object o : activities.toElements()) if (((Activity) o).getOutgoingTransitions().isEmpty()) res.add((Activity) o);
        return res;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}
