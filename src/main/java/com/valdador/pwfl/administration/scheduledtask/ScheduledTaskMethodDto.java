/*
 * Mutable holder for the description of a scheduled-task method, which ScheduledTaskMethodHelper
 * fills from an untyped info map. It keeps its values only through plain getters and setters, with
 * no checks. The parameter list starts empty and is handed out live, so the helper adds parameters
 * through getParameters() without a null check.
 */
package com.valdador.pwfl.administration.scheduledtask;

import java.util.ArrayList;
import java.util.List;

/**
 * What the annotations of a scheduled-task method tell: its name and class, its translated name
 * and description, category, whether it can be cancelled, and its parameters by position.
 */
public class ScheduledTaskMethodDto {

	private String name;

	private String className;

	/**
	 * Set from the info map's "returns" entry, and not among the values named in the class
	 * comment.
	 */
	private String returns;

	private String annotationName;

	private String annotationDesc;

	private String category;

	/**
	 * Primitive, so false when never set. The helper sets it true only when the info holds
	 * Boolean.TRUE.
	 */
	private boolean cancelable;

	/**
	 * getParameters returns this same list rather than a copy, so callers change it directly.
	 * Passing null to setParameters would make getParameters return null.
	 */
	private List<Parameter> parameters = new ArrayList<Parameter>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getReturns() {
		return returns;
	}

	public void setReturns(String returns) {
		this.returns = returns;
	}

	public String getAnnotationName() {
		return annotationName;
	}

	public void setAnnotationName(String annotationName) {
		this.annotationName = annotationName;
	}

	public String getAnnotationDesc() {
		return annotationDesc;
	}

	public void setAnnotationDesc(String annotationDesc) {
		this.annotationDesc = annotationDesc;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	/** One parameter of the method: its position, Java type, and translated name and description. */
	public static class Parameter {

		/**
		 * Integer, so it may be null. It is copied unchanged from the parameter DTO.
		 */
		private Integer position;

		/**
		 * Kept as text, not as a Class, so no class loading happens when the DTO is built or read.
		 */
		private String type;

		private String annotationName;

		private String annotationDesc;

		public Integer getPosition() {
			return position;
		}

		public void setPosition(Integer position) {
			this.position = position;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getAnnotationName() {
			return annotationName;
		}

		public void setAnnotationName(String annotationName) {
			this.annotationName = annotationName;
		}

		public String getAnnotationDesc() {
			return annotationDesc;
		}

		public void setAnnotationDesc(String annotationDesc) {
			this.annotationDesc = annotationDesc;
		}
	}
}
