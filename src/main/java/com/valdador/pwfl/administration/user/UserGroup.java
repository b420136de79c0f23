/*
 * Maps a grouptable row with a generated key, a name that serves as its identity in equals and
 * hashCode, and the inverse side of the user-to-group link. Two instances with the same name count
 * as one group in sets, so a group built only from a name matches a loaded one.
 */
package com.valdador.pwfl.administration.user;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A group of users: a row of the workflow engine's group table (grouptable); members come from
 * usergrouptable.
 */
@Entity
@Table(name = "grouptable")
public class UserGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "oid")
	private Long id;

	@Column(name = "version")
	private Long version;

	@Column(name = "groupid", nullable = false, unique = true)
	private String name;

	@Column(name = "description")
	private String description;

	/**
	 * Inverse side of User.groups: Hibernate writes membership only from the user's set, so adding
	 * a user here alone changes nothing in usergrouptable.
	 */
	@ManyToMany(mappedBy = "groups", fetch = FetchType.LAZY)
	private Set<User> users = new HashSet<User>();

	public UserGroup() {
	}

	public UserGroup(String name) {
		this.name = name;
	}

	public UserGroup(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Same value as getId, matching the accessor name that User uses.
	 */
	public Long getObjectId() {
		return id;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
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

	public Set<User> getUsers() {
		return users;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}

	@Override
	public int hashCode() {
		// Hashes the name only, so a group's name must not change while it sits in a hash set.
		return name == null ? 0 : name.hashCode();
	}

	/** Two groups are the same group when their names are equal. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserGroup)) {
			return false;
		}
		UserGroup other = (UserGroup) obj;
		// Reads other.getName() so that a lazy proxy loads its state; a group without a name
		// equals only itself.
		return name != null && name.equals(other.getName());
	}

	@Override
	public String toString() {
		return name;
	}
}
