/*
 * JPA entity for an organisational unit in table pm_organizationalunits. Units form a tree through
 * the higher-unit column. subOus is the inverse side of that column, and positions is the inverse
 * side of Position.organizationalUnit, so only higherOrganizationalUnit and
 * Position.organizationalUnit are written to the database. Equality and hash code rest on the
 * unique symbol alone.
 */
package com.valdador.pwfl.administration.structure;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * An organisational unit: part of the unit tree (higher unit, sub-units), led by a director
 * position, holding positions.
 */
@Entity
@Table(name = "pm_organizationalunits")
public class OrganizationalUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "organizationalunitname")
	private String name;

	@Column(name = "organizationalunitsymbol", unique = true)
	private String symbol;

	/**
	 * Lazy, so reading it after the Hibernate session has closed may fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "higherorganizationalunitid")
	private OrganizationalUnit higherOrganizationalUnit;

	/**
	 * Inverse side: adding a unit here without setting its higherOrganizationalUnit changes
	 * nothing in the database.
	 */
	@OneToMany(mappedBy = "higherOrganizationalUnit", fetch = FetchType.LAZY)
	private Set<OrganizationalUnit> subOus = new HashSet<OrganizationalUnit>();

	/**
	 * Nothing here requires the director position to be one of this unit's positions.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "directorpositionid")
	private Position directorPosition;

	@OneToMany(mappedBy = "organizationalUnit", fetch = FetchType.LAZY)
	private Set<Position> positions = new HashSet<Position>();

	public OrganizationalUnit() {
	}

	public OrganizationalUnit(String name, String symbol) {
		this.name = name;
		this.symbol = symbol;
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

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public OrganizationalUnit getHigherOrganizationalUnit() {
		return higherOrganizationalUnit;
	}

	public void setHigherOrganizationalUnit(OrganizationalUnit higherOrganizationalUnit) {
		this.higherOrganizationalUnit = higherOrganizationalUnit;
	}

	public Set<OrganizationalUnit> getSubOus() {
		return subOus;
	}

	public void setSubOus(Set<OrganizationalUnit> subOus) {
		this.subOus = subOus;
	}

	public Position getDirectorPosition() {
		return directorPosition;
	}

	public void setDirectorPosition(Position directorPosition) {
		this.directorPosition = directorPosition;
	}

	public Set<Position> getPositions() {
		return positions;
	}

	public void setPositions(Set<Position> positions) {
		this.positions = positions;
	}

	@Override
	public int hashCode() {
		// Uses only the symbol, to match equals, and a unit without a symbol hashes to 0. Changing
		// the symbol of a unit already in a HashSet, such as subOus, leaves it in the wrong
		// bucket.
		return symbol == null ? 0 : symbol.hashCode();
	}

	/** Units are the same when their symbols (unique) are equal. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof OrganizationalUnit)) {
			return false;
		}
		OrganizationalUnit other = (OrganizationalUnit) obj;
		// Two units with null symbols are never equal unless they are the same object, so two new
		// units without symbols both stay in a set.
		return symbol != null && symbol.equals(other.getSymbol());
	}

	@Override
	public String toString() {
		// Reads only plain fields, so it never touches the lazy relations.
		return "OrganizationalUnit[" + id + ", " + symbol + ", " + name + "]";
	}
}
