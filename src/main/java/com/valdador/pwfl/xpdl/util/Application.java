package com.valdador.pwfl.xpdl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An application of a package or process being validated: the declared number of formal
 * parameters and the parameters in document order.
 */
public class Application {

	private String id;
	private String name;
	private int noOfParams;
	private final List<ApplicationParameter> params = new ArrayList<ApplicationParameter>();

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

	public int getNoOfParams() {
		return noOfParams;
	}

	public void setNoOfParams(int noOfParams) {
		this.noOfParams = noOfParams;
	}

	public void addParam(ApplicationParameter param) {
		params.add(param);
	}

	/** The parameter at the given position (0 = first). */
	public ApplicationParameter getParam(int index) {
		return params.get(index);
	}
}
