/*
 * Converts administration users into flat DTOs whose groups, positions, roles and organizational
 * units are reduced to lists of strings. build reads the current locale once. For each user it
 * then walks the groups, then the positions, and within each position its organizational unit and
 * its roles, appending to lists kept per user. Each role name is replaced by a translation from
 * I18Nxpdl, looked up under a key built from the role's package, process and participant ids.
 */
package com.valdador.pwfl.web.dto.administration;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.context.i18n.LocaleContextHolder;

public class UserDto {

	private String userName;

	private String firstName;

	private String lastName;

	private String email;

	private String number;

	/**
	 * Holds one entry per group. The order follows the iteration order of the user's group set.
	 */
	private List<String> groupsName;

	private List<String> positionsName;

	private List<String> positionsSymbol;

	private List<String> rolesName;

	/**
	 * Role ids and role names are appended in the same step, so index i of rolesId matches index i
	 * of rolesName.
	 */
	private List<String> rolesId;

	/**
	 * The organizational unit lists get an entry only for positions that have a unit. They can
	 * therefore be shorter than the position lists, and their indexes need not line up with them.
	 */
	private List<String> organizationalUnitsName;

	private List<String> organizationalUnitsSymbol;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<String> getGroupsName() {
		return groupsName;
	}

	public void setGroupsName(List<String> groupsName) {
		this.groupsName = groupsName;
	}

	public List<String> getPositionsName() {
		return positionsName;
	}

	public void setPositionsName(List<String> positionsName) {
		this.positionsName = positionsName;
	}

	public List<String> getPositionsSymbol() {
		return positionsSymbol;
	}

	public void setPositionsSymbol(List<String> positionsSymbol) {
		this.positionsSymbol = positionsSymbol;
	}

	public List<String> getRolesName() {
		return rolesName;
	}

	public void setRolesName(List<String> rolesName) {
		this.rolesName = rolesName;
	}

	public List<String> getRolesId() {
		return rolesId;
	}

	public void setRolesId(List<String> rolesId) {
		this.rolesId = rolesId;
	}

	public List<String> getOrganizationalUnitsName() {
		return organizationalUnitsName;
	}

	public void setOrganizationalUnitsName(List<String> organizationalUnitsName) {
		this.organizationalUnitsName = organizationalUnitsName;
	}

	public List<String> getOrganizationalUnitsSymbol() {
		return organizationalUnitsSymbol;
	}

	public void setOrganizationalUnitsSymbol(List<String> organizationalUnitsSymbol) {
		this.organizationalUnitsSymbol = organizationalUnitsSymbol;
	}

	/**
	 * Returns one DTO per input user, in input order, and an empty input gives an empty list.
	 * user.getGroups(), user.getPositions() and position.getRoles() must be non-null because they
	 * are iterated; empty sets give empty lists.
	 */
	public static List<UserDto> build(List<User> users){
		List<UserDto> wrappedUsers = new ArrayList<UserDto>();

		// The locale is read from Spring's LocaleContextHolder once per call, so every role name
		// in this result is translated into that single locale.
		I18Nxpdl xpdl = new I18Nxpdl( LocaleContextHolder.getLocale());

		for(User user: users){
			UserDto userDto = new UserDto();
			userDto.setUserName(user.getUserName());
			userDto.setFirstName(user.getFirstName());
			userDto.setLastName(user.getLastName());
			userDto.setEmail(user.getEmail());
			userDto.setNumber(user.getNumber());
			Set<UserGroup>groups = user.getGroups();
			List<String>wrappedGroupsName = new ArrayList<String>();
			for(UserGroup group : groups){				
				wrappedGroupsName.add(group.getName());
			}
			userDto.setGroupsName(wrappedGroupsName);

			Set<Position> positions = user.getPositions();
			List<String>wrappedPositionsName = new ArrayList<String>();
			List<String>wrappedPositionsSymbol = new ArrayList<String>();
			List<String>wrappedRolesName = new ArrayList<String>();
			List<String>wrappedRolesId = new ArrayList<String>();
			List<String>wrappedOrganizationalUnitsName = new ArrayList<String>();
			List<String>wrappedOrganizationalUnitsSymbol = new ArrayList<String>();
			// A role attached to two positions of the same user is appended once for each
			// position, so both role lists can hold duplicates.
			for(Position position: positions){
				wrappedPositionsName.add(position.getName());
				wrappedPositionsSymbol.add(position.getSymbol());
				OrganizationalUnit ou = position.getOrganizationalUnit();
				if(ou != null){
					wrappedOrganizationalUnitsName.add(position.getOrganizationalUnit().getName());
					wrappedOrganizationalUnitsSymbol.add(position.getOrganizationalUnit().getSymbol());
				}
				Set<Role> roles = position.getRoles();
				for(Role role: roles){
					String translatedRoleName = role.getRoleName();
					
					String processDefId = role.getProcessDefId();
					// With a process definition id, the key is scoped by package, then process,
					// then participant. Without one, it is scoped by package and participant only.
					if(processDefId != null) {
						translatedRoleName = xpdl.getString( XpdlKey.forPackage(role.getPackageId())
								.forProcess(processDefId)
								.forParticipant(role.getRoleId())
								.getKey()
								);
					} else {
						translatedRoleName = xpdl.getString( XpdlKey.forPackage(role.getPackageId())
								.forParticipant(role.getRoleId())
								.getKey()
								);
					}
					wrappedRolesName.add(translatedRoleName);
					wrappedRolesId.add(role.getRoleId());
				}
			}
			// The lists are assigned even when they are empty, so a DTO made by build returns
			// empty lists rather than null from these getters.
			userDto.setPositionsName(wrappedPositionsName);
			userDto.setPositionsSymbol(wrappedPositionsSymbol);
			userDto.setRolesName(wrappedRolesName);
			userDto.setRolesId(wrappedRolesId);
			userDto.setOrganizationalUnitsName(wrappedOrganizationalUnitsName);
			userDto.setOrganizationalUnitsSymbol(wrappedOrganizationalUnitsSymbol);

			wrappedUsers.add(userDto);
		}
		return wrappedUsers;
	}
}
