/*
 * JPA entity for a position in table pm_positions. It owns its links to a higher position, an
 * organisational unit and a user, and to its roles through join table pm_position_roles.
 * directoredUnits is the inverse of OrganizationalUnit.directorPosition and is never written from
 * this side. Identity rests on the unique symbol, as it does for OrganizationalUnit.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.User;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A position (post) of the organisational structure: held by at most one user, placed in one
 * organisational unit, under one higher position, and carrying process roles.
 */
@Entity
@Table(name = "pm_positions")
public class Position implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the database on insert, so it is null before the position is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "positionname")
	private String name;

	@Column(name = "positionsymbol", unique = true)
	private String symbol;

	/**
	 * A hierarchy separate from the unit tree. Nothing here keeps the higher position in the same
	 * unit or in a higher one.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "higherpositionid")
	private Position higherPosition;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "organizationalunitid")
	private OrganizationalUnit organizationalUnit;

	/**
	 * Inverse side: adding a unit here does not make this position its director in the database.
	 */
	@OneToMany(mappedBy = "directorPosition", fetch = FetchType.LAZY)
	private Set<OrganizationalUnit> directoredUnits = new HashSet<OrganizationalUnit>();

	/**
	 * Many-to-one, so one user may hold several positions, and the value is null when no user
	 * holds this one.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "userid")
	private User user;

	/**
	 * Owning side, so the rows of pm_position_roles follow the contents of this set when it is
	 * saved.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "pm_position_roles", joinColumns = @JoinColumn(name = "positionid"), inverseJoinColumns = @JoinColumn(name = "roleid"))
	private Set<Role> roles = new HashSet<Role>();

	public Position() {
	}

	public Position(String name, String symbol) {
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

	public Position getHigherPosition() {
		return higherPosition;
	}

	public void setHigherPosition(Position higherPosition) {
		this.higherPosition = higherPosition;
	}

	public OrganizationalUnit getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(OrganizationalUnit organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public Set<OrganizationalUnit> getDirectoredUnits() {
		return directoredUnits;
	}

	public void setDirectoredUnits(Set<OrganizationalUnit> directoredUnits) {
		this.directoredUnits = directoredUnits;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	/**
	 * Recreates the set if setRoles(null) left it null. A role that is already present is not
	 * added twice, as decided by Role's equals and hashCode.
	 */
	public void addRole(Role role) {
		if (roles == null) {
			roles = new HashSet<Role>();
		}
		roles.add(role);
	}

	@Override
	public int hashCode() {
		// Uses only the symbol, to match equals. A symbol changed while the position sits in a
		// HashSet strands it in the wrong bucket.
		return symbol == null ? 0 : symbol.hashCode();
	}

	/** Positions are the same when their symbols (unique) are equal. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Position)) {
			return false;
		}
		Position other = (Position) obj;
		// Positions with null symbols are never equal unless they are the same object.
		return symbol != null && symbol.equals(other.getSymbol());
	}

	@Override
	public String toString() {
		// Reads only plain fields, so it never loads the lazy user, unit or roles.
		return "Position[" + id + ", " + symbol + ", " + name + "]";
	}
}
