package com.talrarex.parser.wrapper;

/**
 * Key of a translated XPDL element (package, process, activity, data field, participant) in the
 * XPDL message bundle. Keys are built from the element ids, outermost first, each element kind with
 * its own tag so that ids of different kinds never clash:
 * <pre>
 * pkg                         package
 * pkg.proc                    process           (getKeyDesc(): pkg.proc.desc)
 * pkg.proc.nameMask           process name mask
 * pkg.proc.activity.act       activity
 * pkg.proc.dataField.df       data field
 * pkg.proc.participant.p      process participant
 * pkg.participant.p           package participant
 * </pre>
 * Instances are immutable; each for… method returns a new key (a process's a Process).
 */
public class XpdlKey {

	private static final String SEP = ".";
	private static final String DESC = "desc";

	private final String key;

	XpdlKey(String key) {
		this.key = key;
	}

	public static XpdlKey forPackage(String packageId) {
		return new XpdlKey(packageId);
	}

	public Process forProcess(String processId) {
		return new Process(key + SEP + processId);
	}

	public XpdlKey forActivity(String activityId) {
		return new XpdlKey(key + SEP + "activity" + SEP + activityId);
	}

	public XpdlKey forDataField(String dataFieldId) {
		return new XpdlKey(key + SEP + "dataField" + SEP + dataFieldId);
	}

	public XpdlKey forParticipant(String participantId) {
		return new XpdlKey(key + SEP + "participant" + SEP + participantId);
	}

	public XpdlKey forProcessNameMask() {
		return new XpdlKey(key + SEP + "nameMask");
	}

	/** The key of the element's name. */
	public String getKey() {
		return key;
	}

	/** The key of the element's description. */
	public String getKeyDesc() {
		return key + SEP + DESC;
	}

	@Override
	public String toString() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XpdlKey && ((XpdlKey) o).key.equals(key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
