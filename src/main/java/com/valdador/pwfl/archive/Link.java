package com.valdador.pwfl.archive;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;


/**
 * A link (set) of document classes: its own indexes (LinkIndex) are connected, through
 * LinkConnection, to one index of each linked class, so that documents of several classes can be
 * searched by the same values.
 */
@Entity
@Table(name = "pm_links")
public class Link {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name", unique = true)
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	@OneToMany(mappedBy = "link", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<LinkIndex> indexes = new HashSet<LinkIndex>();

	@OneToMany(mappedBy = "link", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<LinkConnection> connections = new HashSet<LinkConnection>();

	public Link() {
	}

	/** A reference to a stored link by its id. */
	public Link(Long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "Link[" + id + ", " + name + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public Set<LinkIndex> getIndexes() {
		return indexes;
	}

	public void setIndexes(Set<LinkIndex> indexes) {
		this.indexes = indexes;
	}

	public Set<LinkConnection> getConnections() {
		return connections;
	}

	public void setConnections(Set<LinkConnection> connections) {
		this.connections = connections;
	}

}
