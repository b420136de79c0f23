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
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A process role: a participant of a loaded process package (package level when it has no
 * process definition id), given to positions.
 */
@Entity
@Table(name = "pm_roles")
public class Role implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "packageid")
	private String packageId;

	@Column(name = "processdefid")
	private String processDefId;

	@Column(name = "roleid")
	private String roleId;

	/** The participant's name in the process package. */
	@Column(name = "rolename")
	private String roleName;

	@ManyToMany(mappedBy = "roles", fetch = FetchType.LAZY)
	private Set<Position> positions = new HashSet<Position>();

	public Role() {
	}

	public Role(String packageId, String processDefId, String roleId) {
		this.packageId = packageId;
		this.processDefId = processDefId;
		this.roleId = roleId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	/** The participant's name, or its id when the package gives none. */
	public String getRoleName() {
		return roleName != null ? roleName : roleId;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/** A role defined for the whole package, not for one process. */
	public boolean isPackageLevel() {
		return processDefId == null;
	}

	public Set<Position> getPositions() {
		return positions;
	}

	public void setPositions(Set<Position> positions) {
		this.positions = positions;
	}

	@Override
	public int hashCode() {
		int h = packageId == null ? 0 : packageId.hashCode();
		h = 31 * h + (processDefId == null ? 0 : processDefId.hashCode());
		return 31 * h + (roleId == null ? 0 : roleId.hashCode());
	}

	/** Roles are the same when package, process and role id are equal. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Role)) {
			return false;
		}
		Role o = (Role) obj;
		return eq(packageId, o.packageId) && eq(processDefId, o.processDefId) && eq(roleId, o.roleId);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "Role[" + packageId + ", " + processDefId + ", " + roleId + "]";
	}
}
