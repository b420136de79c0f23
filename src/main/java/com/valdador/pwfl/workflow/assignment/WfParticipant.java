package com.valdador.pwfl.workflow.assignment;

/**
 * A participant (role) that an XPDL process or package declares: the performer its activities
 * name, by id, with the name the package gives it.
 */
public class WfParticipant {

	private String id;
	private String name;

	public WfParticipant() {
	}

	public WfParticipant(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return id;
	}
}
