package com.talrarex.database.authorization;

/**
 * Builds the name of a right in the rights tree, level by level, e.g.
 * {@code builder().system().archive().docClasses().custom(12).read().build()} gives
 * "System.Archive.DocClasses.12.read". Areas are capitalised ("System.Workflow.Processes"), the
 * operations on them are lower case ("create", "view", "read", "release", ...), and custom levels
 * (ids of document classes, links or process definitions) are put in as given.
 */
public final class RightTreeBuilder {

	private static final String SEPARATOR = ".";

	private final StringBuilder path = new StringBuilder();

	private RightTreeBuilder() {
	}

	public static RightTreeBuilder builder() {
		return new RightTreeBuilder();
	}

	private RightTreeBuilder level(Object name) {
		if (path.length() > 0) {
			path.append(SEPARATOR);
		}
		path.append(name);
		return this;
	}

	/** The root of every system right. */
	public RightTreeBuilder system() {
		return level("System");
	}

	/** The right that hides the system dashboard; it stands beside the System tree. */
	public RightTreeBuilder hideSystemDashboard() {
		return level("HideSystemDashboard");
	}

	public RightTreeBuilder admin() {
		return level("Admin");
	}

	public RightTreeBuilder archive() {
		return level("Archive");
	}

	public RightTreeBuilder docClasses() {
		return level("DocClasses");
	}

	public RightTreeBuilder links() {
		return level("Links");
	}

	public RightTreeBuilder workflow() {
		return level("Workflow");
	}

	public RightTreeBuilder processes() {
		return level("Processes");
	}

	public RightTreeBuilder tasks() {
		return level("Tasks");
	}

	public RightTreeBuilder calendar() {
		return level("Calendar");
	}

	public RightTreeBuilder reports() {
		return level("Reports");
	}

	public RightTreeBuilder userAccount() {
		return level("UserAccount");
	}

	public RightTreeBuilder views() {
		return level("Views");
	}

	public RightTreeBuilder plugins() {
		return level("Plugins");
	}

	public RightTreeBuilder create() {
		return level("create");
	}

	public RightTreeBuilder view() {
		return level("view");
	}

	public RightTreeBuilder stats() {
		return level("stats");
	}

	public RightTreeBuilder history() {
		return level("history");
	}

	public RightTreeBuilder read() {
		return level("read");
	}

	public RightTreeBuilder modify() {
		return level("modify");
	}

	public RightTreeBuilder delete() {
		return level("delete");
	}

	public RightTreeBuilder release() {
		return level("release");
	}

	public RightTreeBuilder printing() {
		return level("printing");
	}

	public RightTreeBuilder process() {
		return level("process");
	}

	/** A level named by the caller: the id of a document class, link or process definition. */
	public RightTreeBuilder custom(Object name) {
		return level(name);
	}

	/** The right's name, levels joined by dots. */
	public String build() {
		return path.toString();
	}

	@Override
	public String toString() {
		return build();
	}
}
