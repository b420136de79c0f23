// Stand-in for the Shark workflow engine's UserGroupAdministration (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the Shark workflow engine's UserGroupAdministration. The users and groups of the engine */
public interface UserGroupAdministration {
    String[] getAllGroupnames() throws BaseException;
    String[] getAllGroupnames(UserTransaction t) throws BaseException;
    String[] getAllUsers() throws BaseException;
    String[] getAllUsers(UserTransaction t) throws BaseException;
    String[] getAllUsers(String groupName) throws BaseException;
    String[] getAllUsers(UserTransaction t, String groupName) throws BaseException;
    String[] getAllSubgroups(String groupName) throws BaseException;
    void createGroup(String groupName, String description) throws BaseException;
    void createGroup(UserTransaction t, String groupName, String description) throws BaseException;
    void removeGroup(String groupName) throws BaseException;
    void removeGroup(UserTransaction t, String groupName) throws BaseException;
    boolean doesGroupExist(String groupName) throws BaseException;
    boolean doesGroupExist(UserTransaction t, String groupName) throws BaseException;
    String getGroupDescription(String groupName) throws BaseException;
    String getGroupDescription(UserTransaction t, String groupName) throws BaseException;
    void updateGroup(String groupName, String description) throws BaseException;
    void updateGroup(UserTransaction t, String groupName, String description) throws BaseException;
    void addUserToGroup(String groupName, String username) throws BaseException;
    void addUserToGroup(UserTransaction t, String groupName, String username) throws BaseException;
    void removeUserFromGroup(String groupName, String username) throws BaseException;
    void removeUserFromGroup(UserTransaction t, String groupName, String username) throws BaseException;
    boolean doesUserBelongToGroup(String groupName, String username) throws BaseException;
    boolean doesUserBelongToGroup(UserTransaction t, String groupName, String username) throws BaseException;
    void createUser(String groupName, String username, String password, String firstName, String lastName, String email) throws BaseException;
    void createUser(UserTransaction t, String groupName, String username, String password, String firstName, String lastName, String email) throws BaseException;
    void updateUser(String username, String firstName, String lastName, String email) throws BaseException;
    void updateUser(UserTransaction t, String username, String firstName, String lastName, String email) throws BaseException;
    void removeUser(String username) throws BaseException;
    void removeUser(UserTransaction t, String username) throws BaseException;
    boolean doesUserExist(String username) throws BaseException;
    boolean doesUserExist(UserTransaction t, String username) throws BaseException;
    void setPassword(String username, String password) throws BaseException;
    void setPassword(UserTransaction t, String username, String password) throws BaseException;
    boolean validateUser(String username, String password) throws BaseException;
    String getUserRealName(String username) throws BaseException;
    String getUserRealName(UserTransaction t, String username) throws BaseException;
    String getUserFirstName(String username) throws BaseException;
    String getUserFirstName(UserTransaction t, String username) throws BaseException;
    String getUserLastName(String username) throws BaseException;
    String getUserLastName(UserTransaction t, String username) throws BaseException;
    String getUserEMailAddress(String username) throws BaseException;
    String getUserEMailAddress(UserTransaction t, String username) throws BaseException;
}
