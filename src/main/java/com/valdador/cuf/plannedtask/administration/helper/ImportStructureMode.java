/*
 * Defines the operations an import strategy provides for turning rows of user data into users,
 * groups, positions, organizational units and role assignments. StructureImporter calls it in a
 * fixed order. First it calls cacheUnusedUsers once with the distinct user names of all rows. Then
 * it calls buildUser for each row of the list sorted by userName, and finally removeUnusedElements
 * once. The other methods are building blocks an implementation can use while building a user.
 */
package com.valdador.cuf.plannedtask.administration.helper;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ImportStructureMode {
	public User updateUser(User user, Map<String, String> userData, List<UserGroup> groups)
			throws UserNotFoundException, GroupNotFoundException;
	public User createUser(User user, List<UserGroup> groups)
			throws UserAlreadyExistException, GroupNotFoundException;
	public Position createPosition(String positionSymbol, String orgUnitSymbol);
	public OrganizationalUnit createOrganizationalUnit(String orgUnitSymbol,
			String orgUnitName);
	public void updatePosition(Position position);
	public void assignPositionToUser(User user, List<Position> positions);
	public void changePassword(User user, String password);
	public UserGroup createGroup(String group) throws GroupAlreadyExistException;
	public void addRoles(Position position, List<Role> roles);
	/**
	 * Receives the current row, its index in the sorted list and the whole list. A non-null result
	 * makes the importer skip every directly following row with the same userName, so those rows
	 * must be handled here.
	 */
	public User buildUser(Map<String, String> data, int index,
			List<Map<String, String>> structure)
			throws UserNotFoundException, GroupNotFoundException,
			UserAlreadyExistException, GroupAlreadyExistException;
	public void removeUnusedElements(String unusedUsersHandleType, String assignmentUsers) throws GroupNotFoundException;
	public void cacheUnusedUsers(Set<String> readUsernames);
	
}
