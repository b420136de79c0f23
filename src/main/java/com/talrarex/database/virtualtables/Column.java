package com.talrarex.database.virtualtables;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.json.JSONObject;

/**
 * A column of a virtual table (vt_columns, sql/50-virtualtables.sql): its id within the table, its name, its type
 * (by type id, "String" unless set) and its position among the table's columns.
 */
@Entity
@javax.persistence.Table(name = "vt_columns")
@IdClass(Column.Key.class)
public class Column {

	@Id
	@javax.persistence.Column(name = "table_id", length = 100)
	private String tableId;

	@Id
	@javax.persistence.Column(name = "id", length = 100)
	private String id;

	@javax.persistence.Column(name = "name", length = 254)
	private String name;

	@javax.persistence.Column(name = "type", length = 50, nullable = false)
	private String type = "String";

	@javax.persistence.Column(name = "position")
	private Integer position;

	@ManyToOne
	@JoinColumn(name = "table_id", insertable = false, updatable = false)
	private Table table;

	public Column() {
	}

	public Column(String tableId, String id, String name, String type, Integer position) {
		this.tableId = tableId;
		this.id = id;
		this.name = name;
		this.type = type == null ? "String" : type;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return new Type(type);
	}

	/** The column as the columns grid reads it: id, name and type id. */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name == null ? JSONObject.NULL : name);
		json.put("type", type);
		return json.toString();
	}

	/** The type of a column's values: the id stored with the column ("String", "Integer", "Double", "Boolean", "Date") and its name. */
	public static final class Type {
		private final String id;

		Type(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/** The name the screens show: "tekst", "liczba całkowita", "liczba", "logiczna", "data"; an unknown id names itself. */
		public String getName() {
			switch (id) {
			case "String":
				return "tekst";
			case "Integer":
				return "liczba całkowita";
			case "Double":
				return "liczba";
			case "Boolean":
				return "logiczna";
			case "Date":
				return "data";
			default:
				return id;
			}
		}
	}

	/** The key of a column: table id and column id. */
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;
		private String tableId;
		private String id;

		public Key() {
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && Objects.equals(tableId, ((Key) o).tableId) && Objects.equals(id, ((Key) o).id);
		}

		@Override
		public int hashCode() {
			return Objects.hash(tableId, id);
		}
	}
}
