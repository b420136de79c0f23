package com.talrarex.util.form.datachooser;

/**
 * Description of a data chooser: the class that supplies its rows (classpath), with its name and description for the form designer.
 */
public class Definition {

	private String classpath;
	private String name;
	private String descr;

	public String getClasspath() {
		return classpath;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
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
