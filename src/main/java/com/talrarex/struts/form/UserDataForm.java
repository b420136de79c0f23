/*
 * Holds a user's account details as a Struts form bean: names, email, number, group, positions, a
 * new name with its confirmation, and the old, new and confirmation passwords. Every setter trims
 * the value before storing it and keeps null as null, so a value read back has no spaces, tabs or
 * other control characters at either end. Getters return the stored value unchanged. validate is
 * inherited from ActionForm, and reset leaves every field as it was.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class UserDataForm extends ActionForm {
    
	/**
	 * Fixes the serialization identity. Changing it breaks reading instances that were serialized
	 * earlier.
	 */
	private static final long serialVersionUID = 3273635753292248718L;

    private String userName;
    private String userEmail;
    private String userLastName;
    private String userPassword;
    /**
     * The confirmation fields sit beside userPassword and userNewName. Nothing in the form
     * compares them, so any check that they match is left to the code that reads the form.
     */
    private String userConfPassword;
    private String userOldPassword;
    private String userFirstName;
    private String userGroupName;
    /**
     * Kept as text, so any parsing into a number happens elsewhere.
     */
    private String userNumber;
    private String userPositionsName;
    private String userPositionsId;
    private String userNewName;
    private String userConfNewName;

    public String getUserConfNewName() {
        return userConfNewName;
    }

    public String getUserConfPassword() {
        return userConfPassword;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNewName() {
        return userNewName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getUserOldPassword() {
        return userOldPassword;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserPositionsId() {
        return userPositionsId;
    }

    public String getUserPositionsName() {
        return userPositionsName;
    }

    @Override
    public void reset(ActionMapping aMapping, HttpServletRequest aRequest) {
    }

    public void setUserConfNewName(String aUserConfNewName) {
        // Each setter follows the same pattern. For example, "  jdoe \t" is stored as "jdoe", a
        // value made only of spaces becomes the empty string, and null stays null instead of
        // throwing.
        this.userConfNewName = (aUserConfNewName != null) ? aUserConfNewName.trim() : null;
    }

    public void setUserConfPassword(String aUserConfPassword) {
        this.userConfPassword = (aUserConfPassword != null) ? aUserConfPassword.trim() : null;
    }

    public void setUserEmail(String aUserEmail) {
        this.userEmail = (aUserEmail != null) ? aUserEmail.trim() : null;
    }

    public void setUserFirstName(String aUserFirstName) {
        this.userFirstName = (aUserFirstName != null) ? aUserFirstName.trim() : null;
    }

    public void setUserGroupName(String aUserGroupName) {
        this.userGroupName = (aUserGroupName != null) ? aUserGroupName.trim() : null;
    }

    public void setUserLastName(String aUserLastName) {
        this.userLastName = (aUserLastName != null) ? aUserLastName.trim() : null;
    }

    public void setUserName(String aUserName) {
        this.userName = (aUserName != null) ? aUserName.trim() : null;
    }

    public void setUserNewName(String aUserNewName) {
        this.userNewName = (aUserNewName != null) ? aUserNewName.trim() : null;
    }

    public void setUserNumber(String aUserNumber) {
        this.userNumber = (aUserNumber != null) ? aUserNumber.trim() : null;
    }

    public void setUserOldPassword(String aUserOldPassword) {
        this.userOldPassword = (aUserOldPassword != null) ? aUserOldPassword.trim() : null;
    }

    public void setUserPassword(String aUserPassword) {
        // Passwords are trimmed like every other field, so spaces typed at either end of a
        // password are dropped before the action sees it.
        this.userPassword = (aUserPassword != null) ? aUserPassword.trim() : null;
    }

    public void setUserPositionsId(String aUserPositionsId) {
        this.userPositionsId = (aUserPositionsId != null) ? aUserPositionsId.trim() : null;
    }

    public void setUserPositionsName(String aUserPositionsName) {
        this.userPositionsName = (aUserPositionsName != null) ? aUserPositionsName.trim() : null;
    }
}
