package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.core.type.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Filled in by the @Define method of a form validator component: the validator's id, name and
 * description, its category, and its parameters in order, each with id, name, description and
 * type, e.g. {@code builder.id("v").name("n").category(c).parameter().id("p").type(Types.VARIABLE).create()}.
 */
public class ValidatorDefinitionBuilder {

	private String id;

	private String name;

	private String description;

	private Category category;

	private final List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>();

	public ValidatorDefinitionBuilder id(String id) {
		this.id = id;
		return this;
	}

	public ValidatorDefinitionBuilder name(String name) {
		this.name = name;
		return this;
	}

	public ValidatorDefinitionBuilder description(String description) {
		this.description = description;
		return this;
	}

	public ValidatorDefinitionBuilder category(Category category) {
		this.category = category;
		return this;
	}

	/** Starts the next parameter; its create() adds it and returns to this builder. */
	public ParameterBuilder parameter() {
		return new ParameterBuilder();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Category getCategory() {
		return category;
	}

	/** The parameters in the order they were created. */
	public List<ParameterDefinition> getParameters() {
		return Collections.unmodifiableList(parameters);
	}

	/** Builds one parameter of the validator. */
	public class ParameterBuilder {

		private String id;

		private String name;

		private String description;

		private Type<?> type;

		public ParameterBuilder id(String id) {
			this.id = id;
			return this;
		}

		public ParameterBuilder name(String name) {
			this.name = name;
			return this;
		}

		public ParameterBuilder description(String description) {
			this.description = description;
			return this;
		}

		public ParameterBuilder type(Type<?> type) {
			this.type = type;
			return this;
		}

		/** Adds the parameter, at the next position, and returns to the validator's builder. */
		public ValidatorDefinitionBuilder create() {
			if (id == null || id.isEmpty()) {
				throw new IllegalStateException("A validator parameter needs an id");
			}
			for (ParameterDefinition p : parameters) {
				if (p.getId().equals(id)) {
					throw new IllegalStateException("Validator parameter " + id + " is defined twice");
				}
			}
			parameters.add(new ParameterDefinition(parameters.size(), id, name, description, type));
			return ValidatorDefinitionBuilder.this;
		}
	}

	/** A defined parameter: position, id, name, description and type. */
	public static class ParameterDefinition {

		private final int position;

		private final String id;

		private final String name;

		private final String description;

		private final Type<?> type;

		public ParameterDefinition(int position, String id, String name, String description, Type<?> type) {
			this.position = position;
			this.id = id;
			this.name = name;
			this.description = description;
			this.type = type;
		}

		public int getPosition() {
			return position;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public Type<?> getType() {
			return type;
		}
	}
}
