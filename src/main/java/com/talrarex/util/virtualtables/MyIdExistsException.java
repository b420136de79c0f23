package com.talrarex.util.virtualtables;

/** A table or column of the virtual tables would get an id that another one already has; objectId is that id. */
public class MyIdExistsException extends Exception {
	private static final long serialVersionUID = 1L;

	public final String objectId;

	public MyIdExistsException(String objectId) {
		super("The id " + objectId + " is taken");
		this.objectId = objectId;
	}
}
