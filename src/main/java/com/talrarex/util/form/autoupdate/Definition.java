package com.talrarex.util.form.autoupdate;

/**
 * Description of an automatic form update: the class or servlet that does it (taskName) and how it is run (type), with its name and description for the form designer.
 */
public class Definition {

	private String taskName;
	private String type;
	private String name;
	private String descr;

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

}
