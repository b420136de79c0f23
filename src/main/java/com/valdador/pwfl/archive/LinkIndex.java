/*
 * Maps one index of a link to a row of pm_link_indexes: its owning link, its type string, the
 * choices of a list index, its place among the link's indexes and the connections that tie it to
 * document class indexes. Instances come from the no-argument constructor, the id-only reference
 * constructor or the Builder, which fills a single object through the ordinary setters.
 * getIndexType and getIndexTypeName derive the enum from the stored type string. The translated
 * name is transient, so JPA does not store it.
 */
package com.valdador.pwfl.archive;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;


/**
 * An index of a link; type holds an IndexType name, values the choices of a list index (one a
 * line).
 */
@Entity
@Table(name = "pm_link_indexes")
public class LinkIndex {

	/**
	 * Assigned by the database on insert (IDENTITY), so it stays null until the row is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The linkid column holds the foreign key.
	 */
	@ManyToOne
	@JoinColumn(name = "linkid")
	private Link link;

	@Column(name = "name")
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	@Column(name = "type")
	private String type;

	/**
	 * The length of 4000 covers all choices together, line breaks included.
	 */
	@Column(name = "index_values", length = 4000)
	private String values;

	/**
	 * Boxed, so an index can have no position (null).
	 */
	@Column(name = "orderid")
	private Long order;

	/** Name in the user's language, filled by the services that translate; not stored. */
	@Transient
	private String translatedName;

	/**
	 * This side does not own the foreign key; LinkConnection.linkIndex does. Cascade ALL passes
	 * persist, merge and remove on to the connections. orphanRemoval deletes a connection's row
	 * once it is removed from this set.
	 */
	@OneToMany(mappedBy = "linkIndex", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<LinkConnection> connections = new HashSet<LinkConnection>();

	public LinkIndex() {
	}

	/** A reference to a stored link index by its id. */
	public LinkIndex(Long id) {
		// Only the id is set, so the link, name and other fields stay null and connections stays
		// empty; it works for pointing at a row, not for reading it.
		this.id = id;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** Builds a LinkIndex field by field. */
	public static class Builder {
		/**
		 * build returns this same instance, so setter calls on the builder after build still
		 * change the object already handed out.
		 */
		private final LinkIndex index = new LinkIndex();

		public Builder id(Long id) {
			index.setId(id);
			return this;
		}

		public Builder link(Link link) {
			index.setLink(link);
			return this;
		}

		public Builder name(String name) {
			index.setName(name);
			return this;
		}

		public Builder description(String description) {
			index.setDescription(description);
			return this;
		}

		public Builder type(String type) {
			index.setType(type);
			return this;
		}

		public Builder values(String values) {
			index.setValues(values);
			return this;
		}

		public Builder order(Long order) {
			index.setOrder(order);
			return this;
		}

		public LinkIndex build() {
			return index;
		}
	}

	/** The index type that type names (STRING when it names none). */
	@Transient
	public IndexType getIndexType() {
		return IndexType.getType(type);
	}

	/** Name of the index type, as IndexType spells it. */
	@Transient
	public String getIndexTypeName() {
		// Calls name() on whatever getIndexType returns, so the result is the enum constant's
		// spelling rather than the stored string as it is.
		return getIndexType().name();
	}

	@Override
	public String toString() {
		return "LinkIndex[" + id + ", " + name + ", " + type + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Link getLink() {
		return link;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public Long getOrder() {
		return order;
	}

	public void setOrder(Long order) {
		this.order = order;
	}

	public Set<LinkConnection> getConnections() {
		return connections;
	}

	public void setConnections(Set<LinkConnection> connections) {
		this.connections = connections;
	}

	public String getTranslatedName() {
		return translatedName;
	}

	public void setTranslatedName(String translatedName) {
		this.translatedName = translatedName;
	}
}
